/*
 * Exercises the login screen against the server. A correct login greets the user and, with
 * remember ticked, prefills a later form. An empty or wrong password keeps the screen open with a
 * toast, and the forgotten-password dialog refuses an empty address and mails a reset link.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Clicking login only starts the request; callers read the started intent or the toast
     * afterwards, and wait where the answer is asynchronous.
     */
    static LoginActivity logIn(String telefono, String clave, boolean recordarme) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_usuario)).setText(telefono);
        ((EditText) login.findViewById(R.id.edit_clave)).setText(clave);
        ((CheckBox) login.findViewById(R.id.check_recordarme)).setChecked(recordarme);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /**
     * Starts the home screen with the intent that login fired and returns its welcome text.
     */
    static String greeting(Intent home) {
        assertEquals(UnoActivity.class.getName(), home.getComponent().getClassName());
        UnoActivity uno = Robolectric.buildActivity(UnoActivity.class, home).setup().get();
        return ((TextView) uno.findViewById(R.id.tv_nombre)).getText().toString();
    }

    @Test
    public void logInGreetsAndRemembersTheUser() {
        String telefono = Steps.newPhone();
        // Sets up this phone with clave1 so that the login below succeeds.
        Steps.session(telefono, "clave1");

        assertEquals("¡Bienvenido Cliente Prueba!", greeting(Steps.next(logIn(telefono, "clave1", true))));

        // A fresh form reads the credentials saved by the remembered login.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(telefono, ((EditText) again.findViewById(R.id.edit_usuario)).getText().toString());
        assertEquals("clave1", ((EditText) again.findViewById(R.id.edit_clave)).getText().toString());
    }

    @Test
    public void refusedLogInStaysWithTheError() {
        String telefono = Steps.newPhone();
        Steps.session(telefono, "clave1");

        // An empty password is refused before any request, so the toast is already there.
        LoginActivity empty = logIn(telefono, "", false);
        assertEquals("Ingrese su teléfono y su clave", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        LoginActivity wrong = logIn(telefono, "otra", false);
        // A wrong password reaches the server; its error message arrives asynchronously and no
        // screen opens.
        Steps.await(() -> "Usuario o clave incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordMailsTheResetLink() throws Exception {
        String telefono = Steps.newPhone();
        Steps.session(telefono, "clave1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        login.findViewById(R.id.button_olvido).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is handled through the main looper, so the looper is drained before the toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ingrese su correo", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.button_olvido).performClick();
        // The dialog's view is the email EditText built in pedirCorreo.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(telefono + "@correo.ec");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Steps.await(() -> "Le enviamos un correo para restablecer su clave".equals(ShadowToast.getTextOfLatestToast()));
        // The mailed link carries the reset token as a query parameter.
        assertTrue(Steps.resetLink(telefono + "@correo.ec").contains("?token="));
    }
}
