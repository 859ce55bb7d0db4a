/*
 * Checks the taxi request screen and the favourites list against the server. solicitar builds the
 * request intent the pickup screen would send and taps "Solicitar taxi". favoritos opens the
 * favourites list for a phone and waits for its load to end. The tests follow a request into
 * tracking, a second request refused while a ride runs, favourites saved, listed and picked, and
 * the empty and missing-token states.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiCancelar;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** Fills the request form as MainActivity hands it on, and sends it. */
    static ServiceActivity solicitar(String referencia, boolean favorito) {
        // The extras match those MainActivity hands on, with an empty street number.
        Intent intent = new Intent(Steps.app(), ServiceActivity.class)
                .putExtra("callePrincipal", "Av. Quito").putExtra("numero", "")
                .putExtra("calleTransversal", "Calle Septima").putExtra("referencia", referencia)
                .putExtra("latitud", "-1.035").putExtra("longitud", "-79.4655").putExtra("ciudad", "Quevedo");
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class, intent).setup().get();
        if (favorito) {
            // Clicking the unticked box ticks it, so the request is kept as a favourite.
            service.findViewById(R.id.checkFavorite).performClick();
        }
        Steps.click(service, "Solicitar taxi");
        return service;
    }

    private static FavoritosActivity favoritos(String telefono) {
        Intent intent = new Intent(Steps.app(), FavoritosActivity.class).putExtra("telefono", telefono);
        FavoritosActivity activity = Robolectric.buildActivity(FavoritosActivity.class, intent).setup().get();
        TextView estado = activity.findViewById(R.id.tv_Estado);
        // Loading has ended once the status leaves its "Cargando" text, whether or not the list
        // loaded.
        Steps.await(() -> !estado.getText().toString().startsWith("Cargando"));
        return activity;
    }

    private static String estado(FavoritosActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_Estado)).getText().toString();
    }

    @Test
    public void requestOpensTrackingAndARideInProgressIsNoticed() {
        Steps.session(Steps.newPhone(), "clave1");
        Intent tracking = Steps.next(solicitar("", false));
        assertEquals(TrackingActivity.class.getName(), tracking.getComponent().getClassName());
        // Tracking receives an authorization that is not "0", along with the request's latitude.
        assertNotEquals("0", tracking.getStringExtra("autorizacion"));
        assertEquals("-1.035", tracking.getStringExtra("latitud"));

        ServiceActivity again = solicitar("", false);
        // The answer is asynchronous; once the latest dialog is no longer the spinner, it is the
        // server's notice.
        Steps.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ud tiene una carrera en curso, intente en unos minutos", shadowOf(aviso).getMessage());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The OK click is processed on the main looper before the home intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnoActivity.class.getName(), Steps.next(again).getComponent().getClassName());
    }

    @Test
    public void favouritesAreListedAndPickedForANewRequest() throws Exception {
        String telefono = Steps.newPhone();
        Steps.session(telefono, "clave1");
        String autorizacion = Steps.next(solicitar("porton azul", true)).getStringExtra("autorizacion");
        AtomicBoolean cancelada = new AtomicBoolean();
        // Cancelling the first ride lets the second request through, because a ride in progress
        // makes a request fail, as the previous test shows.
        new ApiCancelar(Steps.app()).cancelar(autorizacion, new JSONObject(), r -> cancelada.set(true), null);
        Steps.await(cancelada::get);
        // The second favourite has no reference.
        Steps.next(solicitar("", true));

        FavoritosActivity activity = favoritos(telefono);
        assertEquals("2 favoritos", estado(activity));
        ListView lista = activity.findViewById(R.id.listaFavoritos);
        // There are two rows, each with a title then an observation: row i fills slots 2i and
        // 2i+1, so row 1 lands in slots 2 and 3.
        TextView[] fila = new TextView[4];
        for (int i = 0; i < 2; i++) {
            android.view.View item = lista.getAdapter().getView(i, null, lista);
            fila[2 * i] = item.findViewById(R.id.favoritoTitulo);
            fila[2 * i + 1] = item.findViewById(R.id.favoritoObservacion);
        }
        assertEquals("Av. Quito y Calle Septima", fila[0].getText().toString());
        // The reference is shown upper-cased, while the intent below still carries it as typed.
        assertEquals("PORTON AZUL", fila[1].getText().toString());
        // A favourite with no reference shows "Sin referencia".
        assertEquals("Sin referencia", fila[3].getText().toString());

        // Picking row 0 reopens the request screen with the saved favourite's address, reference
        // and position.
        lista.performItemClick(null, 0, 0);
        Intent service = Steps.next(activity);
        assertEquals(ServiceActivity.class.getName(), service.getComponent().getClassName());
        assertEquals("Av. Quito", service.getStringExtra("callePrincipal"));
        assertEquals("porton azul", service.getStringExtra("referencia"));
        assertEquals("-1.035", service.getStringExtra("latitud"));
        assertEquals("Quevedo", service.getStringExtra("ciudad"));

        Steps.click(activity, "Regresar");
        assertEquals(UnoActivity.class.getName(), Steps.next(activity).getComponent().getClassName());
    }

    @Test
    public void favouritesSayWhenThereAreNoneOrNoToken() {
        String telefono = Steps.newPhone();
        Steps.session(telefono, "clave1");
        assertEquals("No tienes favoritos guardados", estado(favoritos(telefono)));

        // The session is replaced by JSON with a phone but no "token", so the list cannot load.
        Util.setLogged(Steps.app().getSharedPreferences("Preferences", Context.MODE_PRIVATE),
                "{\"telefono\": \"" + telefono + "\"}");
        assertEquals("La sesión no tiene un token válido. Vuelva a iniciar sesión.", estado(favoritos(telefono)));
    }
}
