/*
 * Follows a password reset from end to end. The mail is requested through ApiService, and the
 * mailed link must open ResetPasswordActivity. The form then refuses a link without a token, a
 * short password and a mismatch, and the accepted new password logs in.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.welvolio.modelo1.api.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    private static ResetPasswordActivity reset(Intent link, String clave, String confirmar) {
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup().get();
        ((EditText) activity.findViewById(R.id.editNuevaClave)).setText(clave);
        ((EditText) activity.findViewById(R.id.editConfirmarClave)).setText(confirmar);
        activity.findViewById(R.id.btnRestablecerClave).performClick();
        return activity;
    }

    @Test
    public void mailedLinkSetsTheNewPassword() throws Exception {
        String telefono = Steps.newPhone();
        String email = telefono + "@correo.ec";
        Steps.session(telefono, "vieja1");
        // A success answer is ignored; an error answer fails the test with an AssertionError.
        new ApiService(Steps.app()).solicitarRestablecimiento(email, r -> { }, e -> { throw new AssertionError(e); });
        // Until the mail exists, resetLink may return null or throw; both count as not yet.
        Steps.await(() -> {
            try {
                return Steps.resetLink(email) != null;
            } catch (Throwable notYet) {
                return false;
            }
        });
        // With the browsable category, resolution checks the link the way a tap in a browser would
        // open it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Steps.resetLink(email)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ResetPasswordActivity.class.getName(),
                Steps.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // A VIEW intent with no data carries no token.
        reset(new Intent(Intent.ACTION_VIEW), "nueva1", "nueva1");
        assertEquals("El enlace no contiene un token valido", ShadowToast.getTextOfLatestToast());
        // Three characters are under the minimum of 4.
        reset(link, "abc", "abc");
        assertEquals("La clave debe tener al menos 4 caracteres", ShadowToast.getTextOfLatestToast());
        reset(link, "nueva1", "nueva2");
        assertEquals("Las claves no coinciden", ShadowToast.getTextOfLatestToast());

        // Success opens LoginActivity, and the new password then logs in.
        ResetPasswordActivity done = reset(link, "nueva1", "nueva1");
        assertEquals(LoginActivity.class.getName(), Steps.next(done).getComponent().getClassName());
        assertEquals("Clave restablecida, ya puede iniciar sesion", ShadowToast.getTextOfLatestToast());
        assertEquals("¡Bienvenido Cliente Prueba!",
                LoginTest.greeting(Steps.next(LoginTest.logIn(telefono, "nueva1", false))));
    }
}
