/*
 * Starts the home screen UnoActivity straight from a stored session, without going through login,
 * and follows its buttons and menu. The session and remembered credentials go through
 * Util.saveOnPreferences into the same "Preferences" store that LoginActivity reads. Logging out
 * can therefore be checked by starting LoginActivity with the intent the menu fires and reading
 * its prefilled phone. Street search and the sector list are driven on the activities the menu
 * opens.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvolio.modelo1.Utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * recordar decides whether the phone and password stay for the login form; the greeting name
     * comes from the session JSON, here "Cliente Prueba".
     */
    private static UnoActivity home(boolean recordar) {
        String telefono = Steps.newPhone();
        Util.saveOnPreferences(recordar, Steps.app().getSharedPreferences("Preferences", Context.MODE_PRIVATE),
                telefono, "clave1", Steps.session(telefono, "clave1").toString());
        return Robolectric.setupActivity(UnoActivity.class);
    }

    /**
     * The intent is really started, so LoginActivity.onCreate runs its prefill from the stored
     * preferences before the field is read.
     */
    private static String loginField(Intent intent, int id) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    @Test
    public void buttonsOpenTheJobsWithTheUser() {
        UnoActivity uno = home(false);
        assertEquals("¡Bienvenido Cliente Prueba!", ((TextView) uno.findViewById(R.id.tv_nombre)).getText());

        Steps.click(uno, "Pedir taxi por GPS");
        assertEquals(MainActivity.class.getName(), Steps.next(uno).getComponent().getClassName());
        Steps.click(uno, "Comentarios");
        Intent comentario = Steps.next(uno);
        assertEquals(ComentarioActivity.class.getName(), comentario.getComponent().getClassName());
        assertEquals("Cliente Prueba", comentario.getStringExtra("nombre"));
        Steps.click(uno, "Favoritos");
        Intent favoritos = Steps.next(uno);
        assertEquals(FavoritosActivity.class.getName(), favoritos.getComponent().getClassName());
        // Favourites receive the session phone; fresh test phones begin with "09".
        assertTrue(favoritos.getStringExtra("telefono").startsWith("09"));
    }

    @Test
    public void logOutKeepsTheRememberedUserAndForgetClearsIt() {
        UnoActivity uno = home(true);
        shadowOf(uno).clickMenuItem(R.id.menu_logout);
        // home(true) kept the phone and a plain logout leaves it, so the new login form is
        // prefilled.
        assertTrue(loginField(Steps.next(uno), R.id.edit_usuario).startsWith("09"));

        shadowOf(uno).clickMenuItem(R.id.menu_forget_logout);
        // The forget variant clears the remembered phone, so the field starts empty.
        assertEquals("", loginField(Steps.next(uno), R.id.edit_usuario));
    }

    @Test
    public void menuSearchesStreets() {
        UnoActivity uno = home(false);
        shadowOf(uno).clickMenuItem(R.id.menu_consulta);
        CallesActivity calles = Robolectric.buildActivity(CallesActivity.class, Steps.next(uno)).setup().get();

        ((EditText) calles.findViewById(R.id.et_Direccion)).setText("june guzman");
        Steps.click(calles, "Consultar");
        TextView lista = calles.findViewById(R.id.tv_DireccionCompleta);
        // The lookup answers asynchronously; each result is a street line, then a coordinate line
        // with its zone, then a blank line.
        Steps.await(() -> lista.length() > 0);
        assertEquals("Calle Bolivar y Av. June Guzman\nlat:-1.0289 lon:-79.4668 zona:Centro\n\n", lista.getText().toString());
    }

    @Test
    public void menuPicksASector() {
        UnoActivity uno = home(false);
        shadowOf(uno).clickMenuItem(R.id.menu_sectores);
        DosActivity dos = Robolectric.buildActivity(DosActivity.class, Steps.next(uno)).setup().get();

        ListView sectores = dos.findViewById(R.id.listaSector);
        // Position 2 is the third sector, which ConfirmarActivity shows as "San Camilo".
        sectores.performItemClick(sectores.getChildAt(2), 2, 2);
        ConfirmarActivity confirmar = Robolectric.buildActivity(ConfirmarActivity.class, Steps.next(dos)).setup().get();
        assertEquals("San Camilo", ((TextView) confirmar.findViewById(R.id.tvSector)).getText().toString());

        Steps.click(dos, "Ir GPS");
        assertEquals(MainActivity.class.getName(), Steps.next(dos).getComponent().getClassName());
    }
}
