/*
 * Collects the pickup address for a service request and submits it. onCreate reads the logged-in
 * user's JSON from the "Preferences" file for name and phone, and fills the address fields and
 * coordinates from Intent extras. Solicitar builds a flat JSON object from those fields plus fixed
 * defaults and posts it through ApiSalvar.salvar behind a spinner that cannot be cancelled. The
 * "autorizacion" in the response then decides, in goToMain, between a dialog saying a ride is
 * already in progress and opening TrackingActivity. calle1, calle2, numero, latitud and longitud
 * are fields because Solicitar fills them and goToMain forwards them later.
 */
package com.welvolio.modelo1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvolio.modelo1.Utils.CoordinateUtil;
import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiSalvar;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity  extends AppCompatActivity {

    private EditText callePrincipal,numeroCalle,ciudad,referencia,calleTransversal;
    private CheckBox favorite,cbvoucher;
    private Context context;
    private SharedPreferences prefs;
    private ApiSalvar apiSalvar;
    private String nombreCliente,telefonoCliente;
    private double latitudC,longitudC;
    private TextView referenceLabel;
    private Button solicitar;
    String jwt = "";
    boolean favorito = false;
    boolean voucher = false;
    /**
     * Holds the server's answer, and "0" means no service was authorized. Only the success
     * listener sets it.
     */
    String autorizacion = "0";
    private ProgressDialog progressDialog;
    String calle1 ="";
    String calle2 = "";
    String numero = "";
    /**
     * onCreate replaces these defaults with the "latitud" and "longitud" extras, which are null
     * when the extras are absent.
     */
    String latitud="0.0";
    String longitud="0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        prefs = getSharedPreferences("Preferences",Context.MODE_PRIVATE);
        jwt = Util.getUserJwtPrefs(prefs);
        Log.d("jwt",jwt);

        // If the stored string is not JSON or lacks "nombre" or "telefono", the exception is only
        // printed. Any field not yet assigned stays null, and the request is still sent later with
        // that value.
        try{
            JSONObject respuesta = new JSONObject(jwt);
            nombreCliente = respuesta.getString("nombre");
            telefonoCliente = respuesta.getString("telefono");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        context = getApplicationContext();
        Intent intent = getIntent();
        apiSalvar = new ApiSalvar(this);

        callePrincipal = findViewById(R.id.calle_principal);
        callePrincipal.setText(intent.getStringExtra("callePrincipal"));

        numeroCalle = findViewById(R.id.numero);
        numeroCalle.setText(intent.getStringExtra("numero"));

        ciudad = findViewById(R.id.ciudad);
        ciudad.setText(intent.getStringExtra("ciudad"));
        favorite = findViewById(R.id.checkFavorite);

        cbvoucher= findViewById(R.id.checkVoucher);

        // Without a "ciudad" extra, the city field and the favorite checkbox are hidden.
        if (intent.getStringExtra("ciudad")==null){
            ciudad.setVisibility(View.GONE);
            favorite.setVisibility(View.GONE);
        }
        calleTransversal = findViewById(R.id.calle_transversal);
        calleTransversal.setText(intent.getStringExtra("calleTransversal"));

        referencia = findViewById(R.id.referencia);
        referencia.setText(intent.getStringExtra("referencia"));

        solicitar = findViewById(R.id.button_get_now);

        referenceLabel = findViewById(R.id.reference_label);

        // The raw strings are what the request and TrackingActivity receive. The doubles below are
        // a parsed copy, with 0 handed to CoordinateUtil.parse as the fallback.
        latitud = intent.getStringExtra("latitud");
        longitud = intent.getStringExtra("longitud");

        latitudC = parseCoordinate(latitud);
        longitudC = parseCoordinate(longitud);
    }

    private double parseCoordinate(String value) {
        return CoordinateUtil.parse(value, 0d);
    }

    public void Solicitar(View v){

        // Every key is always sent. Most hold empty strings or fixed values; only the streets,
        // number, reference, favorite and voucher come from the form.
        JSONObject servicio = new JSONObject();
        String telefono = telefonoCliente;
        String comentario = "";
        String comentarioDest = "";

        String msgbeepe = referencia.getText().toString();
        String nombre = nombreCliente;
        String observacion = "";
        String ruc = "";
        String empresa = "";

        String fecha = "";
        String hora = "";
        String unidad = "";
        calle1 = callePrincipal.getText().toString();
        calle2 = calleTransversal.getText().toString();

        // origen joins the two streets with " y ": "Amazonas" and "Colon" give "Amazonas y Colon",
        // and an empty cross street leaves just "Amazonas".
        String origen = calle1;
        if(!calle2.isEmpty()){
            origen += " y " +calle2;
        }
        numero = numeroCalle.getText().toString();

        String zona = "";
        String tarifa = "0";
        String reserva = "0";
        String operador = "140";
        String uid = "";
        String token = "";
        String nvoucher ="";
        // This local shadows the boolean field voucher. The server gets "1" when the voucher box
        // is checked and "0" otherwise.
        String voucher = "0";
        if(cbvoucher.isChecked())
           voucher = "1";
        try {
            // The favorite flag is read directly from the checkbox here, not from the field
            // favorito.
            servicio.put("favorito", favorite.isChecked());
            servicio.put("telefono", telefono);
            servicio.put("origen", origen);
            servicio.put("comentario", comentario);
            servicio.put("comentarioDest", comentarioDest);
            servicio.put("msgbeepe", msgbeepe);
            servicio.put("nombre", nombreCliente);
            servicio.put("observacion", observacion);
            servicio.put("ruc", ruc);
            servicio.put("empresa", empresa);
            // Coordinates are sent as the original extra strings, not as the parsed doubles.
            servicio.put("latitud", latitud);
            servicio.put("longitud", longitud);
            servicio.put("fecha", fecha);
            servicio.put("hora", hora);
            servicio.put("unidad", unidad);
            servicio.put("calle1", calle1);
            servicio.put("calle2", calle2);
            servicio.put("numero", numero);
            servicio.put("zona", zona);
            servicio.put("tarifa", tarifa);
            servicio.put("reserva", reserva);
            servicio.put("operador", operador);
            servicio.put("uid", uid);
            servicio.put("token", token);
            servicio.put("nvoucher", nvoucher);
            servicio.put("voucher", voucher);

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Ingresando Servicio");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            apiSalvar.salvar(servicio,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                // autorizacion must be set before goToMain, which reads it. A
                                // response without the key lands in the catch, and the screen does
                                // not change.
                                autorizacion = response.getString("autorizacion");
                                goToMain();
                            }
                            catch(JSONException e){
                                Toast.makeText(ServiceActivity.this, "Error procesando respuesta", Toast.LENGTH_SHORT).show();
                            }
                            finally{
                                progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(ServiceActivity.this, "Error en el servidor:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error lanzando la peticion", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog's only button starts UnoActivity from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK plus finish() leaves no earlier screen behind, and
     * because the dialog is cancelable, dismissing it navigates nowhere.
     */
    public void aviso(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Finalizar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent a = new Intent(context, UnoActivity.class);
                a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(a);
                ServiceActivity.this.finish();
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies the checkbox state into favorito; the request itself reads the checkbox directly.
     */
    public void esFavorito(View v){
        favorito = favorite.isChecked();
    }

    private void goToMain(){
        // Relies on Solicitar having set numero, calle1 and calle2 before the request. An
        // autorizacion of "0" shows the in-progress dialog instead of opening tracking.
        if(autorizacion.equals("0")){
            aviso("Ud tiene una carrera en curso, intente en unos minutos");
        }
        else{
            Intent i = new Intent(this, TrackingActivity.class);
            i.putExtra("autorizacion",autorizacion);
            i.putExtra("numero",numero);
            i.putExtra("calle1",calle1);
            i.putExtra("calle2",calle2);
            i.putExtra("latitud",latitud);
            i.putExtra("longitud",longitud);
            startActivity(i);
        }
    }
}
