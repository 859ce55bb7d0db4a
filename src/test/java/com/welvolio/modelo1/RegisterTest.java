/*
 * Fills the registration form and sends it. Bad names and phones are refused locally, and a new
 * account opens the map screen and stores the session. Registering the same phone a second time is
 * refused by the server.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.welvolio.modelo1.Utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The email is built from the phone, so each fresh phone gives a distinct address; the
     * password is always clave1.
     */
    private static RegisterActivity register(String nombre, String telefono) {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) activity.findViewById(R.id.edit_nombre)).setText(nombre);
        ((EditText) activity.findViewById(R.id.edit_telefono)).setText(telefono);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(telefono + "@correo.ec");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("clave1");
        activity.findViewById(R.id.button_registrar).performClick();
        return activity;
    }

    @Test
    public void nameAndPhoneAreCheckedBeforeSending() {
        // A one-word name and a text containing "@" are both refused with the same toast, and no
        // screen opens.
        for (String nombre : new String[] {"Pedro", "pedro@correo"}) {
            assertNull(shadowOf(register(nombre, Steps.newPhone())).getNextStartedActivity());
            assertEquals("Nombre no valido", ShadowToast.getTextOfLatestToast());
        }
        // A valid name paired with this phone is refused at the phone check.
        assertNull(shadowOf(register("Pedro Vera", "0891234567")).getNextStartedActivity());
        assertEquals("Teléfono no valido", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAccountOpensTheMapAndTheSamePhoneIsRefused() {
        String telefono = Steps.newPhone();
        assertEquals(MainActivity.class.getName(),
                Steps.next(register("Pedro Vera", telefono)).getComponent().getClassName());
        String session = Util.getUserJwtPrefs(Steps.app().getSharedPreferences("Preferences", Context.MODE_PRIVATE));
        // The stored session text is matched with a space after the colon, the spaced JSON form in
        // which it is saved.
        assertTrue(session, session.contains("\"telefono\": \"" + telefono + "\""));

        RegisterActivity again = register("Pedro Vera", telefono);
        // The duplicate is refused by the server, so its toast is awaited.
        Steps.await(() -> "Ya existe una cuenta con ese telefono".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
