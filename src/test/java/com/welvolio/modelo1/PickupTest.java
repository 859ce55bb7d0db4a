/*
 * Drives the taxi pickup screen MainActivity from a simulated GPS fix and from calls the map page
 * would make through its JavaScript bridge. withFix grants fine location, starts the activity and
 * delivers one fix. page calls a named bridge method on the WebView that is the first child of the
 * map container. The tests check the street lookup, the position pushed to the map, the extras
 * handed to ServiceActivity, and the out-of-coverage case.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickupTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MainActivity withFix(double lat, double lng) {
        // Permission is granted before the activity is created, so MainActivity already holds it
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix goes to the listeners registered on the shadowed LocationManager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return activity;
    }

    private static void page(MainActivity activity, String method, Object... args) throws Exception {
        Steps.bridge(map(activity), "AndroidMap", method, args);
    }

    private static WebView map(MainActivity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.mapContainer)).getChildAt(0);
    }

    @Test
    public void gpsFixListsNearbyStreetsAndGetTaxiSendsTheChoice() throws Exception {
        MainActivity activity = withFix(-1.0304732, -79.4687006);
        // The street lookup is asynchronous; its result line ends with "distancia:" and a number.
        Steps.await(() -> text(activity, R.id.direccionc).contains("distancia:"));
        assertEquals("Av. 7 de Octubre y Calle Decima Primera distancia:98", text(activity, R.id.direccionc));
        assertEquals("-1.0304732", text(activity, R.id.TextView02));
        assertEquals("-79.4687006", text(activity, R.id.TextView04));
        Spinner spinner = activity.findViewById(R.id.sp01);
        // Five nearby streets fill the spinner, and the selected row matches the address shown.
        assertEquals(5, spinner.getCount());
        assertEquals(text(activity, R.id.direccionc), ((TextView) spinner.getSelectedView()).getText().toString());

        // When the page reports it is ready, the current fix is pushed to it as
        // setSelectedPosition(lat,lng).
        page(activity, "mapReady");
        assertEquals("javascript:setSelectedPosition(-1.0304732,-79.4687006)",
                shadowOf(map(activity)).getLastEvaluatedJavascript());

        spinner.setSelection(1);
        // Idling runs the spinner's selection callback before the taxi is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // getTaxi is called directly, with a null view.
        activity.getTaxi(null);
        Intent service = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceActivity.class.getName(), service.getComponent().getClassName());
        // Choosing row 1 sends "Av. 7 de Octubre" as the main street and "Calle Bolivar" as the
        // cross street, with the fix coordinates kept as text.
        assertEquals("Av. 7 de Octubre", service.getStringExtra("callePrincipal"));
        assertEquals("Calle Bolivar", service.getStringExtra("calleTransversal"));
        assertEquals("-1.0304732", service.getStringExtra("latitud"));
        assertEquals("-79.4687006", service.getStringExtra("longitud"));
        assertEquals("Quevedo", service.getStringExtra("ciudad"));
    }

    @Test
    public void mapTapLooksUpThatPointAndFarPointsAreOutOfCoverage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no position yet, the request is refused.
        Steps.click(activity, "Pedir taxi");
        assertEquals("Debe tener calle", ShadowToast.getTextOfLatestToast());

        // A map tap sets the coordinates at once, while the address follows asynchronously.
        page(activity, "positionSelected", -1.0331, -79.471);
        assertEquals("-1.0331", text(activity, R.id.TextView02));
        Steps.await(() -> text(activity, R.id.direccionc).startsWith("Av. Walter Andrade y Calle Quinta"));

        // A point far from the served area gets "Fuera de cobertura", although its coordinates are
        // still shown.
        page(activity, "positionSelected", -0.18, -78.47);
        Steps.await(() -> text(activity, R.id.direccionc).equals("Fuera de cobertura"));
        assertTrue(text(activity, R.id.TextView04).equals("-78.47"));
    }
}
