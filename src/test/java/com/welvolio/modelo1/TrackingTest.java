/*
 * Tests the ride tracking screen against the backend. ride() registers a fresh account, requests a
 * ride through ServiceTest.solicitar and opens TrackingActivity with the intent that screen
 * started. It then makes the map's ready call through its bridge object and waits until the unit
 * panel shows. The first test compares the shown unit with the backend's record, watches the map
 * positions, dials and texts the driver, then leaves by back and by volver. The second covers the
 * on-board thanks, the cancel that frees the unit, and the two polling threads ending after
 * destroy.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * The ride's authorization is appended to this address to read the backend's record of that
     * ride as JSON.
     */
    private static final String CARRERA = "https://www.servicio-taxi.example:8080/api/servicio/carreraa/";

    /** A new ride, followed until the backend has assigned its unit. */
    private static ActivityController<TrackingActivity> ride() throws Exception {
        // A new phone number each run keeps the account from clashing with ones already registered
        // on the backend.
        Steps.session(Steps.newPhone(), "clave1");
        Intent intent = Steps.next(ServiceTest.solicitar("", false));
        ActivityController<TrackingActivity> controller = Robolectric.buildActivity(TrackingActivity.class, intent).setup();
        TrackingActivity tracking = controller.get();
        Steps.bridge(tracking.findViewById(R.id.googleMapTracking), "TrackingMap", "mapReady");
        // Steps.await fails the test if the panel is not visible within 10 seconds.
        Steps.await(() -> tracking.findViewById(R.id.relative_unidad).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String text(TrackingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets work posted by the dialog's handler run before
     * the test asserts.
     */
    private static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assignedUnitIsShownFollowedAndContacted() throws Exception {
        TrackingActivity tracking = ride().get();
        // The authorization shown on screen is the key for the backend lookup.
        String autorizacion = text(tracking, R.id.auth_text);
        JSONObject unidad = Steps.get(CARRERA + autorizacion);
        assertEquals(unidad.getString("placa"), text(tracking, R.id.placa_text));
        assertEquals(unidad.getString("marca") + " " + unidad.getString("modelo"), text(tracking, R.id.marca_text));
        assertEquals(unidad.getString("unidad"), text(tracking, R.id.unidad_text));
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.buscando_text).getVisibility());

        WebView map = tracking.findViewById(R.id.googleMapTracking);
        // Waits until the last map script no longer ends with zero unit coordinates, so a real
        // unit position has arrived.
        Steps.await(() -> !shadowOf(map).getLastEvaluatedJavascript().endsWith(",0.0,0.0)"));
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().startsWith("javascript:updateTrackingPositions(-1.035,-79.4655,-1.0"));

        // The dial and SMS addresses carry a leading "0" that the backend's celularchofer value
        // lacks.
        String celular = "0" + unidad.getString("celularchofer");
        tracking.findViewById(R.id.button_datos_chofer).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent call = Steps.next(tracking);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + celular, call.getDataString());
        tracking.findViewById(R.id.button_datos_chofer).performClick();
        // The neutral button opens SMS, and its body must name the authorization.
        dialogButton(AlertDialog.BUTTON_NEUTRAL);
        Intent sms = Steps.next(tracking);
        assertEquals("smsto:" + celular, sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(autorizacion));

        // Back is consumed and only shows a toast, so the activity keeps running.
        assertTrue(tracking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("SI QUIERE SALIR presione el menu Cancelar !!", ShadowToast.getTextOfLatestToast());
        assertFalse(tracking.isFinishing());

        tracking.findViewById(R.id.button_volver).performClick();
        Intent home = Steps.next(tracking);
        assertEquals(UnoActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertEquals(unidad.getString("unidad"), Steps.get(CARRERA + autorizacion).getString("unidad"));
    }

    @Test
    public void onBoardThanksAndCancelFreesTheRideAndStopsPolling() throws Exception {
        ActivityController<TrackingActivity> controller = ride();
        TrackingActivity tracking = controller.get();
        String autorizacion = text(tracking, R.id.auth_text);

        shadowOf(tracking).clickMenuItem(R.id.abordo);
        assertEquals("Gracias por usar nuestro Servicio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UnoActivity.class.getName(), Steps.next(tracking).getComponent().getClassName());

        shadowOf(tracking).clickMenuItem(R.id.itemcancelar);
        // Cancelling is asynchronous, so the test waits for the toast that names the
        // authorization.
        Steps.await(() -> ("Cancelo la carrera:" + autorizacion).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(UnoActivity.class.getName(), Steps.next(tracking).getComponent().getClassName());
        // Nothing else was started after the home screen.
        assertNull(shadowOf(tracking).getNextStartedActivity());
        // An empty unidad on the backend means the ride's unit was released.
        assertEquals("", Steps.get(CARRERA + autorizacion).getString("unidad"));

        // After destroy, each polling thread gets up to 5 seconds to finish, and both must have
        // stopped.
        controller.pause().stop().destroy();
        tracking.xciclo.join(5000);
        tracking.yciclo.join(5000);
        assertFalse(tracking.xciclo.isAlive() || tracking.yciclo.isAlive());
    }
}
