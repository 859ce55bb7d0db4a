/*
 * Shows a passenger the taxi assigned to a ride and follows it on a map until the ride ends or is
 * cancelled. A Timer polls the ride endpoint with the authorization code every 30 s until a reply
 * carries a unit. That reply fills the unit panel, cancels the timer and starts the location
 * query, which the ciclo thread also repeats every 30 s. Background results reach the views
 * through updatetrack, whose text starts with a one-digit code, and taxi positions reach a local
 * HTML map in a WebView through JavaScript once the page reports ready through TrackingMapBridge.
 * A proceso thread counts down ten minutes and then returns to UnoActivity; Cancela, the boarding
 * menu item and onDestroy are the other ways out.
 */
package com.welvolio.modelo1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvolio.modelo1.Utils.CoordinateUtil;
import com.welvolio.modelo1.api.ApiCancelar;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingActivity  extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Base address of the REST service; the ride query appends "carreraa/<authorization>" and the
     * location query appends "estadomovil/<unit>".
     */
    private static final String URL = "https://www.servicio-taxi.example:8080/api/servicio/";
    private static final int NORMAL_CLOUSURE_STATUS = 1000;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and may touch views;
     * timer, Volley and thread code reach it only through updatetrack.
     */
    public Handler handler;
    private Context context;
    private ApiCancelar apiCancelar;
    private ProgressDialog progressDialog;
    /**
     * unidad holds the assigned unit number; it stays empty until the ride query finds a unit, and
     * consultaEstadoMovil treats that emptiness as "nothing to locate yet".
     */
    private TextView unidad, buscandoText;
    private TextView auth_text;
    private ImageView choferImagen;
    private ImageButton datosChofer;
    private RelativeLayout relativeUnidad;
    private ImageView auth_image;
    private WebView trackingMap;
    /**
     * Set only by TrackingMapBridge.mapReady; position pushes made before the page reports ready
     * are dropped, and mapReady pushes the current values once it fires.
     */
    private boolean trackingMapReady = false;
    private TextView tiempo;
    private static TimerTask timerTask;
    private String nombreChofer = "";
    /**
     * Filled from the ride reply with a "0" put in front, or left empty when the server sends no
     * number; both the Call and the SMS buttons use it as is.
     */
    private String telefonoChofer = "";
    /**
     * Authorization code from the ride reply; it is quoted in the prefilled SMS body.
     */
    private String authorization;
    /**
     * Runs the ride query; it is cancelled once a unit is found, and again in onDestroy.
     */
    private Timer timer;
    private MenuItem onTaxi;
    private CountDownTimer pressure;
    private CountDownTimer countDown;
    float nivelZoom = 16;
    String latitudp = "";
    String longitudp = "";
    /**
     * Ten-minute countdown thread; it is interrupted in onDestroy.
     */
    public proceso yciclo;
    /**
     * 30-second location polling thread; it is stopped in onDestroy with terminar plus interrupt.
     */
    public ciclo xciclo;

    /**
     * Passenger coordinates from the intent extras, or 0.0 when CoordinateUtil.parse falls back to
     * the default it is given.
     */
    public double latitud = 0, longitud = 0;
    /**
     * Taxi coordinates from the last estadomovil reply that carried a latitude; they stay 0 until
     * then and are sent to the map after the passenger pair.
     */
    public double  clatitud = 0, clongitud = 0;

    RequestQueue requestQueue;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, unrepeated press of Back is swallowed with a hint, so Back does not
        // close this screen; leaving goes through the Cancel menu item. Other keys and repeats go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Toast.makeText(getApplicationContext(), "SI QUIERE SALIR presione el menu Cancelar !!", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        context =getApplicationContext();

        Intent intent = getIntent();
        apiCancelar = new ApiCancelar(this);

        // Missing extras give null strings here, which the parse calls below turn into the 0.0
        // default.
        latitudp = intent.getStringExtra("latitud");
        longitudp = intent.getStringExtra("longitud");
        latitud=CoordinateUtil.parse(latitudp, 0.0);
        longitud=CoordinateUtil.parse(longitudp, 0.0);


        choferImagen = findViewById(R.id.chofer_image);
        choferImagen.setOnClickListener(this);

        datosChofer = findViewById(R.id.button_datos_chofer);
        datosChofer.setOnClickListener(this);
        auth_image = findViewById(R.id.auth_icon);

        auth_text = findViewById(R.id.auth_text);
        // The authorization code is kept in this view; each ride poll reads it back from here to
        // build its URL.
        auth_text.setText(intent.getStringExtra("autorizacion"));

        unidad = findViewById(R.id.unidad_text);
        buscandoText = findViewById(R.id.buscando_text);
        relativeUnidad = findViewById(R.id.relative_unidad);

        tiempo = findViewById(R.id.tiempo_text);

        /*
         * animacion de textView Buscando Unidad
         */
        buscandoText.setVisibility(View.VISIBLE);
        // Fades from transparent to opaque over 1450 ms and back, forever; jsonArrayRequest hides
        // the view and clears the animation once a unit is found.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1450); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        buscandoText.startAnimation(anim);

        /*
         * Lineas para Mapas
         */
        setupTrackingMap();

        /*
         * Lineas criticas para llamdas al Servicio REST de consulta de unidades asignadas
         */
        timerTask = new MyTimerTask();
        timer = new Timer();
        // First ride query after 500 ms, then every 30 000 ms; the handler the task posts to is
        // assigned later in this same call, before that first run is due.
        timer.schedule(timerTask, 500, 30000);

        // Turns a coded status string from updatetrack into text on screen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String aResponse = (String) msg.obj;
                Log.d("ESTADOS HANDLER:",aResponse);
                // The first character picks the target: "2ABC" shows "Unidad: ABC" in
                // buscandoText, and "47" shows "Unidad en camino 7" in tiempo; codes other than 1
                // to 4 change nothing.
                switch (Integer.parseInt(aResponse.substring(0,1))){
                    case 1:
                        buscandoText.setText(aResponse.substring(1));
                        break;
                    case 2:
                        buscandoText.setText("Unidad: "+aResponse.substring(1));
                        break;
                    case 3:
                        buscandoText.setText("Error: "+aResponse.substring(1));
                        break;
                    case 4:
                        tiempo.setText("Unidad en camino "+aResponse.substring(1));
                        break;
                }
            }
        };

        // One queue serves both the ride and the location queries; Volley delivers their listeners
        // on the main thread, so they can set views directly.
        requestQueue = Volley.newRequestQueue(this);

        // Starts polling the taxi position at once; until the ride query fills unidad, each round
        // only posts "Ubicacion Taxi" as status.
        xciclo = new ciclo(30000);
        xciclo.start();
        // Ten rounds of one minute each for the arrival countdown shown in tiempo.
        yciclo = new proceso(10);
        yciclo.start();

    }

    @Override
    protected void onDestroy() {
        // Stops the unit query and both threads, which would otherwise keep polling and later
        // open the home screen from this closed screen.
        timer.cancel();
        xciclo.terminar();
        xciclo.interrupt();
        yciclo.interrupt();
        super.onDestroy();
    }

    /**
     * Accepts the server's reply as an array or as a single object, so callers can always loop.
     * Null or blank gives an empty array, text starting with "[" is parsed as is, and
     * {"unidad":"7"} becomes a one-element array. Any other text throws JSONException, which both
     * callers report as a format error.
     */
    private JSONArray normalizeJsonResponse(String response) throws JSONException {
        String trimmedResponse = response == null ? "" : response.trim();
        if (trimmedResponse.length() == 0) return new JSONArray();
        if (trimmedResponse.startsWith("[")) return new JSONArray(trimmedResponse);
        if (trimmedResponse.startsWith("{")) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(new JSONObject(trimmedResponse));
            return jsonArray;
        }
        throw new JSONException("Respuesta JSON inesperada: " + trimmedResponse);
    }

    /**
     * JavaScript and DOM storage are needed by the map page. The bridge is registered before
     * loadUrl because WebView injects interfaces on the next page load, and the page signals
     * readiness through TrackingMap.mapReady().
     */
    private void setupTrackingMap() {
        trackingMap = findViewById(R.id.googleMapTracking);
        WebSettings settings = trackingMap.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        trackingMap.addJavascriptInterface(new TrackingMapBridge(), "TrackingMap");
        trackingMap.loadUrl("file:///android_asset/tracking_leaflet_map.html");
    }

    private void updateTrackingMapPosition() {
        if (trackingMapReady && trackingMap != null) {
            // With passenger (-0.2, -78.5) and no taxi fix yet, this builds
            // "javascript:updateTrackingPositions(-0.2,-78.5,0.0,0.0)".
            String script = "javascript:updateTrackingPositions(" +
                    latitud + "," +
                    longitud + "," +
                    clatitud + "," +
                    clongitud + ")";
            trackingMap.evaluateJavascript(script, null);
        }
    }

     /*
     * Consulta de carrera Servicio REST
     */

    private void jsonArrayRequest() {
        // Each poll first resets the status line so an earlier error does not stay on screen.
        updatetrack("1Buscando Unidad");
        // The URL is built from the current auth_text, which a found unit may overwrite with the
        // server's authorization.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL +"carreraa/"+auth_text.getText().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = normalizeJsonResponse(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String launidad = "";
                                String laplaca = "";
                                String laautorizacion = "";
                                String lamarca ="";
                                String elmodelo ="";
                                String elnombrechofer="";
                                String elcelularchofer ="";

                                launidad = jsonObject.optString("unidad","");
                                laplaca =jsonObject.optString("placa","");
                                // If the reply carries no authorization, the one already shown is
                                // kept.
                                laautorizacion = jsonObject.optString("autorizacion",auth_text.getText().toString());
                                lamarca = jsonObject.optString("marca","");
                                elmodelo =jsonObject.optString("modelo","");
                                elnombrechofer=jsonObject.optString("nombrechofer","");
                                elcelularchofer =jsonObject.optString("celularchofer","");


                                // Records without a unit leave the screen searching and the timer
                                // running. If several records carry a unit, each one goes through
                                // this block, so the last one's data stays on screen.
                                if (launidad.length()>0){
                                    auth_text.setText(laautorizacion);
                                    buscandoText.setVisibility(View.INVISIBLE);
                                    buscandoText.clearAnimation();
                                    relativeUnidad.setVisibility(View.VISIBLE);
                                    TextView placa = findViewById(R.id.placa_text);
                                    placa.setText(laplaca);
                                    //aqui la marca y modelo
                                    TextView marca = findViewById(R.id.marca_text);
                                    marca.setText((lamarca+" "+elmodelo).trim());
                                    unidad.setText(launidad);
                                    tiempo.setText("Unidad en camino...");
                                    nombreChofer = elnombrechofer;
                                    // For example "991234567" becomes "0991234567"; an empty
                                    // number stays empty, so the dialer and SMS screens open
                                    // without a number.
                                    telefonoChofer = elcelularchofer.length()>0 ?"0"+elcelularchofer : "";
                                    authorization = laautorizacion;

                                    updatetrack("2"+launidad);
                                    // unidad was set just above, so this call passes its emptiness
                                    // check: it shows the boarding menu item and asks for the taxi
                                    // position now instead of waiting for the next ciclo round.
                                    consultaEstadoMovil();
                                    // Ends ride polling; from here on only the ciclo thread keeps
                                    // querying.
                                    timer.cancel();
                                }

                            }
                        } catch (JSONException e) {
                            Log.e("TrackingActivity", "Respuesta invalida de carrera: " + e.getMessage());
                            // A malformed reply is shown as code 3, and the timer keeps polling.
                            updatetrack("3Error de formato en unidad");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show Volley's message under code 3; that message may
                // be null and then shows as "null".
                updatetrack("3"+error.getMessage());
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Callable from any thread: the text only travels inside a Message, and the handler applies it
     * on the main thread. The first character must be the status digit.
     */
    public void updatetrack(String text) {
        Message msg = new Message();
        msg.obj = text;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the Timer's own thread; jsonArrayRequest only queues the request, so the thread is
     * not held during network work.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // aqui hacer el background
            jsonArrayRequest();
        }
    }

    private void getMyLocation() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
            }
        };
        new Timer().schedule(timerTask, 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tracking2, menu);
        // The boarding item stays hidden until consultaEstadoMovil finds a unit.
        onTaxi = menu.findItem(R.id.abordo);
        onTaxi.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.itemcancelar) {
            // Cancel goes through the server before leaving; see Cancela.
            Cancela();
            return true;
        }
        if (id == R.id.abordo) {
            // Boarding shows a closing dialog instead of cancelling the ride.
            Begin("Gracias por usar nuestro Servicio");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

/**
 * Pushes the stored coordinates to the map again when the driver image is tapped; any exception is
 * logged and not passed on.
 */
void visualiza_taxi(){
    try{
        Log.d("CICLO:","clatitud:"+String.valueOf(clatitud));
        Log.d("GPSM","Dentro visualiza_taxi");
        Log.d("GPSM","En visualiza_taxi clatitud"+String.valueOf(clatitud)+" clongitud:"+String.valueOf(clongitud));
        updateTrackingMapPosition();
    }catch(Exception ex){
        Log.d("GPSM","Error:"+ex.getMessage());
    }
}
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_datos_chofer:
                // Mostrar el mensaje
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Leer el mensaje para mostrar en el panel de dialogo
                builder.setMessage("Contactar con el conductor, " + nombreChofer);
                // The dialog can be dismissed without choosing Call or SMS.
                builder.setCancelable(true);

                // Creamos un click para crea el dialogo
                builder.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentCall = new Intent(Intent.ACTION_DIAL);
                        // Opens the dialer with the number filled in but does not place the call.
                        intentCall.setData(Uri.parse("tel:"+telefonoChofer));
                        startActivity(intentCall);

                        dialog.cancel();
                    }
                });

                builder.setNeutralButton("Mensaje Texto", new DialogInterface.OnClickListener() {
                    // for sms
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+telefonoChofer));
                        // Prefills the message with the ride's authorization so the driver can
                        // tell which passenger is writing.
                        intentSMS.putExtra("sms_body", "Pasajero [ Aut: "+authorization+" ]"+ " : ");
                        intentSMS.putExtra("compose_mode", true);
                        startActivity(intentSMS);
                        dialog.cancel();
                    }
                });

                // Creamos un AlertDialog
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.chofer_image:
                visualiza_taxi();
                break;
        }
    }


    /**
     * Asks the server to cancel the ride shown in auth_text and, on a readable reply, returns to
     * UnoActivity. A server error keeps the user here so the cancel can be tried again.
     */
    public void Cancela() {

        JSONObject servicio = new JSONObject();
        try {
             // Fixed request body sent with every cancellation.
             servicio.put("opefac", "20");
             servicio.put("marca", "app-servicio");

            // The spinner cannot be dismissed by the user; each callback below dismisses it, so it
            // stays up until the server replies or fails.
            progressDialog = new ProgressDialog(TrackingActivity.this);
            progressDialog.setTitle("Cancelando el Servicio:" + auth_text.getText().toString());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            apiCancelar.cancelar(auth_text.getText().toString(), servicio, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Procesar la respuesta del Servicio REST
                    try {
                        String autorizacion = response.getString("autorizacion");
                        // A reply of "0" skips the confirmation toast, but the screen is left
                        // either way.
                        if (!autorizacion.equals("0")) {
                            Toast.makeText(TrackingActivity.this, "Cancelo la carrera:" + autorizacion, Toast.LENGTH_LONG).show();
                        }
                        goToMain();

                    } catch (JSONException e) {
                        // A reply without "autorizacion" lands here: the toast shows, the spinner
                        // closes in finally, and the user stays on this screen.
                        Toast.makeText(TrackingActivity.this, "Error procesando respuesta", Toast.LENGTH_SHORT).show();
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Manejar errores de la respuesta del Servicio REST
                    error.printStackTrace();
                    // The user stays on this screen and can cancel again.
                    Toast.makeText(TrackingActivity.this, "Error en el servidor:" + error.getMessage(), Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();
                }

            });
        }catch (Exception ex){
            // Errors before the request is sent, such as a failed JSON put, show a toast and leave
            // the screen anyway.
            Toast.makeText(this, "Error al anular servicio:"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            goToMain();
        }
    }

    private void goToMain() {
        Intent i = new Intent(this, UnoActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task, so this activity is finished too and
        // UnoActivity becomes the root; onDestroy then stops the polling.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Shows a dismissible dialog with the given text. Only its Finalizar button leaves, clearing
     * the task to UnoActivity and finishing this screen.
     */
    public void Begin(String mensaje) {

        // Mostrar el mensaje
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Leer el mensaje para mostrar en el panel de dialogo
        builder.setMessage(mensaje);
        builder.setCancelable(true);

        // Creamos un click para crea el dialogo
        builder.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(context, UnoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                dialog.cancel();
            }
        });

        // Creamos un AlertDialog
        AlertDialog alert = builder.create();
        alert.show();

    }



    /**
     * Has the View-taking form used for layout click handlers; it leaves for UnoActivity without
     * calling the cancel service.
     */
    public void CancelarViaje(View view) {
        Intent i = new Intent(this, UnoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }




    /**
     * Called on the main thread from the ride reply and on the ciclo thread every 30 s. It does
     * nothing but post a status until unidad has text.
     */
    private void consultaEstadoMovil(){
        // Posted on every call, even before a unit is known.
        updatetrack("1Ubicacion Taxi");
        Log.d("CICLO:","unidad:"+unidad.getText().toString());
        if (unidad.getText().toString().length()>0) {
            // The ciclo thread calls this too, and the menu is changed only on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTaxi.setVisible(true);
                }
            });
            // Asks for the unit's latest position by unit number.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, URL + "estadomovil/"+unidad.getText().toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONArray jsonArray = normalizeJsonResponse(response);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    String xlatitud;
                                    String xlongitud;


                                    xlatitud = jsonObject.optString("latitud", "");
                                    xlongitud = jsonObject.optString("longitud", "");

                                    Log.d("CICLO:","latitud:"+xlatitud);
                                    // Records without a latitude are skipped; a missing longitude
                                    // still parses to the 0.0 default.
                                    if (xlatitud.length() > 0) {
                                        clatitud=CoordinateUtil.parse(xlatitud, 0.0);
                                        clongitud=CoordinateUtil.parse(xlongitud, 0.0);
                                        Log.d("CICLO:","clatitud:"+String.valueOf(clatitud));
                                        // Sends the raw latitude text as a code 2 status.
                                        updatetrack("2"+xlatitud);
                                        Log.d("GPSM","Dentro consultaEstadoMovil");
                                        Log.d("GPSM","En estadomovil clatitud"+String.valueOf(clatitud)+" clongitud:"+String.valueOf(clongitud));
                                        // The map gets the new pair only if the page has already
                                        // reported ready.
                                        updateTrackingMapPosition();
                                    }

                                }
                            } catch (JSONException e) {
                                Log.e("TrackingActivity", "Respuesta invalida de estadomovil: " + e.getMessage());
                                updatetrack("3Error de formato en ubicacion");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    updatetrack("3" + error.getMessage());
                }
            });

                requestQueue.add(stringRequest);

            }

    }


        /*
     * Lineas Criticas para las llamadas al Servicio REST
     */


    class ciclo extends Thread
    {
        /**
         * The default is replaced by the constructor argument.
         */
        public int delay=60000;
        public int veces = 20;
        boolean continua = true;

        public ciclo(int xdelay)
        {
            delay = xdelay;

        }

        /**
         * The flag is read only at the top of the loop; a thread asleep in Thread.sleep also needs
         * interrupt, which is why onDestroy calls both.
         */
        public void terminar(){continua = false;}
        public void run()
        {
            while (continua)
            {
                Log.d("CICLO:", "En ciclo");
                consultaEstadoMovil();
                veces--;
                if (veces< 0) continua=false;
                try
                {
                    Thread.sleep(delay);
                }
                catch (Exception ex)
                {
                    // An interrupt lands here and is swallowed; the loop then ends only if
                    // terminar has already cleared the flag.
                    System.out.println("Error en ciclo:"+ex.getMessage());
                }

            }
        }
        }

    /**
     * Counts down the arrival time one minute per round, then shows a closing dialog and leaves
     * for UnoActivity 10 s later.
     */
    class proceso extends Thread {
        public int veces = 10;

        public proceso(int xveces) {
            veces = xveces;
        }

        public void run() {
            while (veces > 0) {
                // The first message is "410", shown as "Unidad en camino 10"; later rounds show 9
                // down to 1.
                updatetrack("4" + String.valueOf(veces));
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt during the countdown ends the thread without the dialog or the
                    // navigation.
                    return;
                }
                veces--;
            }

            // Dialogs must be built on the main thread, so this part is posted there while the
            // thread goes on to its final wait.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TrackingActivity.this, "Hello", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(TrackingActivity.this);

                    // Leer el mensaje para mostrar en el panel de dialogo
                    builder.setMessage("Gracias, con gusto le atenderemos en una próxima ocasión");
                    builder.setCancelable(true);

                    // Creamos un click para crea el dialogo
                    builder.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(context, UnoActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                            dialog.cancel();
                        }
                    });

                    // Creamos un AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // After 10 s the screen is left whether or not Finalizar was pressed; an interrupt
            // during this wait skips the navigation.
            try {
                Thread.sleep(10000);
                    Intent i = new Intent(context, UnoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exposed to the map page as "TrackingMap". JavaScript interface methods run on a WebView
     * background thread, so mapReady moves its work to the main thread, where the flag is read and
     * evaluateJavascript must run.
     */
    private final class TrackingMapBridge {
        @JavascriptInterface
        public void mapReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trackingMapReady = true;
                    updateTrackingMapPosition();
                }
            });
        }
    }

}
