/*
 * Finds a pickup point, either from the device location provider or from a tap on a Leaflet map
 * shown in a WebView. It then asks a remote service for nearby street pairs, fills a spinner with
 * them and keeps the chosen pair. onLocationChanged and LeafletBridge.positionSelected both write
 * the coordinates into the two text fields and call jsonArrayRequest, which reads those fields
 * back to build the request URL. The flags tienePosicion and buscargps decide whether a GPS fix
 * may still change the position, and mapReady decides whether positions can be pushed to the page.
 * getTaxi hands the selected streets and coordinates to ServiceActivity.
 */
package com.welvolio.modelo1;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener: onResume registers it and onPause removes it.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    private LocationManager locationManager;
    /**
     * Chosen in onCreate by getBestProvider with an empty Criteria and enabledOnly false, so the
     * name may belong to a provider that is currently disabled.
     */
    private String provider;
    /**
     * jsonArrayRequest appends the latitude text, a slash and the longitude text, so a request
     * ends in, for example, "coordenada/-1.0304732/-79.4687006".
     */
    private static final String URL =
            "https://www.taxiservice.example:8080/api/servicio/coordenada/";
    RequestQueue requestQueue;
    private TextView latitudeField;
    private TextView longitudeField;
    private TextView direccionc;
    Spinner spinner1;
    /**
     * Row i holds the two street names for spinner position i. The initial 5x2 array is all nulls,
     * so selecting position 0 before any response sets the street fields to null.
     */
    String[][] lista = new String[5][2];
    private WebView mapWebView;
    /**
     * Backs the spinner adapter; it is cleared and refilled in place, so the adapter keeps seeing
     * the same list object.
     */
    List<String> list = new ArrayList<>();
    private boolean mapReady = false;
    /**
     * Default coordinates, kept until a fix or a map tap replaces them; LeafletBridge.mapReady
     * sends them to the page if nothing has arrived yet.
     */
    Double lat = -1.0304732;
    Double lng = -79.4687006;
    /**
     * Once true, onLocationChanged ignores further fixes, so only the first fix triggers a street
     * lookup.
     */
    private boolean tienePosicion = false;
    private String callePrincipal = "";
    private String numero = "";
    private String calleTransversal = "";
    private String ciudad = "";
    private String referencia = "";
    /**
     * Cleared by a map tap; after that, GPS fixes never override the point the user picked.
     */
    private boolean buscargps = true;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        spinner1=findViewById(R.id.sp01);
        list.add("Ubicacion Actual");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner1.setAdapter(dataAdapter);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The adapter position doubles as the row index into lista.
                direccionc.setText(spinner1.getItemAtPosition(position).toString());
                String calle1=lista[position][0];
                String calle2=lista[position][1];
                callePrincipal=calle1;
                calleTransversal=calle2;
                // A spinner choice never carries a house number, and the city is fixed.
                numero="";
                ciudad="Quevedo";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Must exist before onLocationChanged runs below, because that path calls
        // jsonArrayRequest, which adds to this queue.
        requestQueue = Volley.newRequestQueue(this);//Creating a Request Queue
        Log.d("GPS","Antes de Empezar");
        // These views must be bound before the cached fix is passed to onLocationChanged, which
        // writes into them.
        latitudeField = findViewById(R.id.TextView02);
        longitudeField = findViewById(R.id.TextView04);
        direccionc=findViewById(R.id.direccionc);
        Log.d("GPS","Antes de locationManager");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Log.d("GPS","Despues de locationManager");
        Criteria criteria = new Criteria();
        Log.d("GPS","Antes de Provider");
        provider = locationManager.getBestProvider(criteria, false);
        Log.d("GPS","Despues de Provider:"+ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
        Log.d("GPS","Permiso:"+ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));

        int permissionCheck = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission answer arrives asynchronously, so this run of onCreate still treats the
        // permission as missing; onResume registers for updates once it is granted.
        if(permissionCheck!=PackageManager.PERMISSION_GRANTED){
            checkPermission();
        }
        Log.d("GPS","Continua a Location");
        // This is null when the provider has no cached fix or the permission is not granted yet
        // (the request above is answered later), and the fields then show a placeholder.
        Location location = permissionCheck == PackageManager.PERMISSION_GRANTED
                ? locationManager.getLastKnownLocation(provider) : null;
        Log.d("GPS","Ya salio de location");
        // Initialize the location fields
        if (location != null) {
            Log.d("onlocation","Ya tiene valores");
            System.out.println("Provider " + provider + " has been selected.");
            // Sends the cached fix through the same path as live updates, so it also moves the
            // map, sets tienePosicion and starts the street lookup.
            onLocationChanged(location);
        } else {
            latitudeField.setText("no hay Location ");
            longitudeField.setText("no hay Location ");
        }
        // Runs after any cached fix was handled. updateLeafletPosition returned early then,
        // because the page was not ready, and LeafletBridge.mapReady later pushes lat/lng.
        setupLeafletMap();
        prefs=getSharedPreferences("Preferences",MODE_PRIVATE);
    }

    private void jsonArrayRequest() {
        // The coordinates are taken from the displayed text, so the callers set both fields before
        // calling this.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                URL+latitudeField.getText().toString()+"/"+longitudeField.getText().toString(),
                null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // Each response replaces the spinner entries and resizes lista to the
                        // response length.
                        int j=response.length();
                        direccionc.setText("");
                        list.clear();
                        lista = new String[j][2];
                        boolean t=true;
                        for(int x=0;x<j;x++){
                            // A malformed entry is logged and skipped, leaving its lista row null,
                            // and the loop goes on with the next entry.
                            try {
                                JSONObject jsonObject=(JSONObject) response.get(x);
                                String calle1=jsonObject.getString("calle1");
                                String calle2=jsonObject.getString("calle2");
                                lista[x][0]=calle1;
                                lista[x][1]=calle2;
                                numero="";
                                ciudad="Quevedo";
                                String distancia=jsonObject.getString("distancia");
                                // Only the first entry that parses becomes the shown address and
                                // the default street pair.
                                if(t){
                                    direccionc.append(calle1+" y "+calle2+" distancia:"+distancia);
                                    t=false;
                                    callePrincipal=calle1;
                                    calleTransversal=calle2;
                                }
                                list.add(calle1+" y "+calle2+" distancia:"+distancia);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ((ArrayAdapter<?>) spinner1.getAdapter()).notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, the previous spinner entries and street
                        // fields are left as they were.
                        direccionc.setText("Fuera de cobertura");
                    }
                });
        requestQueue.add(jsonArrayRequest);
    }

    private void logOut () {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK starts the login screen in a fresh task and removes this
        // activity and its back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setupLeafletMap() {
        FrameLayout mapContainer = findViewById(R.id.mapContainer);
        TextView mapUnavailable = findViewById(R.id.mapUnavailable);

        try {
            // Created in code inside the try, so a failure to create the system WebView is caught
            // below and the fallback label is shown. Throwable is caught so that Errors are
            // handled too, not only exceptions.
            mapWebView = new WebView(this);
            mapWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Index 0 places the map beneath any other children of the FrameLayout.
            mapContainer.addView(mapWebView, 0);

            WebSettings settings = mapWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // The page reaches LeafletBridge under the name AndroidMap and calls its mapReady and
            // positionSelected methods.
            mapWebView.addJavascriptInterface(new LeafletBridge(), "AndroidMap");
            mapWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("MainActivity", "No se pudo cargar el mapa: " + description + " (" + failingUrl + ")");
                }
            });
            mapWebView.loadUrl("file:///android_asset/leaflet_map.html");
        } catch (Throwable error) {
            Log.e("MainActivity", "Android System WebView no disponible", error);
            mapWebView = null;
            // Removes the map, then re-adds only the unavailable label and makes it visible.
            mapContainer.removeAllViews();
            mapContainer.addView(mapUnavailable);
            mapUnavailable.setVisibility(View.VISIBLE);
        }
    }

    private void updateLeafletPosition(double latitude, double longitude) {
        // Calls made before the page signals ready are dropped, not queued; mapReady sends the
        // current position when the page is ready.
        if (!mapReady || mapWebView == null) {
            return;
        }

        // Doubles are joined straight into the call text, for example
        // setSelectedPosition(-1.0304732,-79.4687006).
        String script = "javascript:setSelectedPosition(" + latitude + "," + longitude + ")";
        mapWebView.evaluateJavascript(script, null);
    }

    private void checkPermission(){
        if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.ACCESS_FINE_LOCATION)){

            }else{
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,},0);
            }
        }
    }

    /* Request updates at startup */
    @Override
    protected void onResume() {
        super.onResume();
        // Either fine or coarse permission is enough; with neither, no updates are registered.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Updates are requested with a minimum interval of 400 ms and a minimum distance of 1
        // metre.
        locationManager.requestLocationUpdates(provider, 400, 1, this);

    }

    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops location callbacks while the activity is paused; onResume registers them again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix is used only while GPS is still wanted and no position has been taken yet.
        if(buscargps&&!tienePosicion){
            lat = location.getLatitude();
            lng = location.getLongitude();
            latitudeField.setText(String.valueOf(lat));
            longitudeField.setText(String.valueOf(lng));
            Log.d("onlocation", "lat:"+lat+" lon:"+lng);
            if(latitudeField.getText().toString().length()>0){
                updateLeafletPosition(lat, lng);
                // The flag is set before the request, so any fixes that follow do not start more
                // lookups.
                tienePosicion=true;
                jsonArrayRequest();
            }
        }
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    private void goToConsulta () {
        Intent intent = new Intent(this, CallesActivity.class);
        startActivity(intent);
    }

    private void goToRegistra () {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void getTaxi (View view) {
        // Street fields can be null when a spinner row was never filled, as with the initial lista
        // or a skipped entry.
        if(callePrincipal==null)callePrincipal="";
        if(referencia==null)referencia="";
            // A street is required; the coordinates are passed on as the displayed text, not as
            // numbers.
            if(callePrincipal.length()>0){
                Intent intent = new Intent(this, ServiceActivity.class);
                intent.putExtra("callePrincipal",callePrincipal);
                intent.putExtra("numero",numero);
                intent.putExtra("calleTransversal",calleTransversal);
                intent.putExtra("referencia",referencia);
                intent.putExtra("latitud",latitudeField.getText().toString());
                intent.putExtra("longitud",longitudeField.getText().toString());
                intent.putExtra("ciudad",ciudad);
                startActivity(intent);
            }else{
                Toast.makeText(this, "Debe tener calle",Toast.LENGTH_LONG).show();
            }
    }

    /**
     * The WebView calls these methods on a background thread, so each one posts its work to the UI
     * thread before touching fields or views.
     */
    private final class LeafletBridge {
        @JavascriptInterface
        public void mapReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapReady = true;
                    // Sends whatever position is current, whether the defaults or a fix that
                    // arrived before the page loaded.
                    updateLeafletPosition(lat, lng);
                }
            });
        }

        @JavascriptInterface
        public void positionSelected(final double latitude, final double longitude) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A map pick permanently turns off GPS updates, and tienePosicion is set so
                    // onLocationChanged stays inactive.
                    buscargps=false;
                    lat = latitude;
                    lng = longitude;
                    latitudeField.setText(String.valueOf(latitude));
                    longitudeField.setText(String.valueOf(longitude));
                    tienePosicion = true;
                    Toast.makeText(
                            MainActivity.this,
                            "Nueva direccion:\nLat:" + latitude + "\nLon:" + longitude,
                            Toast.LENGTH_SHORT).show();
                    // Looks up streets for the picked point, replacing the earlier spinner
                    // entries.
                    jsonArrayRequest();
                }
            });
        }
    }

}
