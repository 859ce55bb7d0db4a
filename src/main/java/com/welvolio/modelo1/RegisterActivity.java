/*
 * Registers a new account: onClick checks the name and a phone of the form 09 plus eight digits,
 * then sends name, phone, email and password through ApiService.registro behind a spinner that
 * cannot be cancelled. The response listener treats an id of "0" as a phone already in use. Any
 * other id has the returned JSON stored through Util in the "Preferences" file, and MainActivity
 * is opened as a fresh task. The field linea is advanced while the response is handled, so an
 * error toast names the step that failed. md5 is a standalone helper that returns a lowercase hex
 * digest.
 */
package com.welvolio.modelo1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private RadioGroup proveedor;
    private EditText nombre,telefono,editTextPassword,editTextEmail;
    private Button buttonRegistrar;
    private Context context;
    private String regid,email;
    private char operadora;
    private SharedPreferences prefs;
    private ApiService apiService;
    private ProgressDialog progressDialog;
    /**
     * Step marker for the response listener. It is set to 1 at the start of every response and
     * reaches 5 just before goToMain. The catch block shows its value, so "Error linea:4" means
     * saveOnPreferences threw.
     */
    public int linea = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        context = getApplicationContext();
        apiService = new ApiService(this);

        // The response listener later writes the session into this field's file, "Preferences".
        // The "status" preferences read further down belong to a separate local.
        prefs = getSharedPreferences("Preferences",Context.MODE_PRIVATE);

        nombre = findViewById(R.id.edit_nombre);
        telefono = findViewById(R.id.edit_telefono);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextEmail = findViewById(R.id.editTextEmail);


        buttonRegistrar = findViewById(R.id.button_registrar);
        buttonRegistrar.setOnClickListener(this);

        email = "";
        // This local shadows the field prefs and reads a different file, "status". The field still
        // points at "Preferences", and that is the one the response listener uses.
        final SharedPreferences prefs = context.getSharedPreferences("status", MODE_PRIVATE);
        String name2 = prefs.getString("userName", "");
        String phone2 = prefs.getString("userPhone", "");
    }

    @Override
    public void onClick(View view) {

        if(nombre.getText().toString().contains("@") || !(nombre.length() > 5 )){
            Toast.makeText(getApplicationContext(), "Nombre no valido", Toast.LENGTH_LONG).show();
            return;
        }

       if(!validatePhone(telefono.getText().toString())){
            Toast.makeText(getApplicationContext(), "Teléfono no valido", Toast.LENGTH_LONG).show();
            return;
        }
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Iniciando session");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // Building the request can throw JSONException, which the outer catch handles. The
            // spinner shown above is dismissed on every path: the finally of the success listener,
            // the error listener and the outer catch.
            apiService.registro(nombre.getText().toString(),telefono.getText().toString(),editTextEmail.getText().toString(),editTextPassword.getText().toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                linea = 1;
                                String id = response.getString("id");
                                // This local String shadows the telefono EditText, so the phone
                                // saved below is the one the server returned, not the typed text.
                                String telefono = response.getString("telefono");
                                String json = response.toString(1);
                                linea = 2;
                                // An id of "0" means the phone is already registered. Nothing is
                                // saved, and the user stays on this screen.
                                if (id.equals("0")){
                                    Toast.makeText(RegisterActivity.this,"Ya existe una cuenta con ese telefono", Toast.LENGTH_LONG).show();
                                }else{
                                    linea = 3;
                                    // setLogged runs before saveOnPreferences, and both receive
                                    // the same JSON text. toString(1) indents that text with one
                                    // space per level.
                                    Util.setLogged(prefs, json);
                                    linea = 4;
                                    Util.saveOnPreferences(true, prefs, telefono, editTextPassword.getText().toString(), json);
                                    linea = 5;
                                    goToMain();
                                }
                            }
                            catch(Exception e){
                                Toast.makeText(RegisterActivity.this, "Error linea:"+linea+" procesando respuesta:"+ e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            finally{
                                progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(RegisterActivity.this, "Error en el servidor:" + error.getMessage(), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    });

        }
        catch(JSONException e){
            e.printStackTrace();
            Toast.makeText(this, "Error lanzando la peticion", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    /**
     * The length is checked first so the && short-circuit keeps substring(0,2) from throwing on
     * inputs shorter than two characters. "0991234567" passes, while "0891234567" (wrong prefix)
     * and "099123456" (nine digits) fail.
     */
    private boolean validatePhone(String telephone){
        if(telephone.length() == 10 && telephone.substring(0,2).equals("09") && isNumeric(telephone))
            return true;
        else
            return false;
    }

    public boolean isNumeric(String texto){
        // Accepts digits only, so a phone such as "09912.4567" is refused.
        return texto.matches("\\d+");
    }

    /**
     * Each byte is masked to 0..255 and OR-ed with 0x100, which always gives three hex digits;
     * substring(1,3) keeps the last two. For example, byte 0x0a becomes "10a" and then "0a", so
     * every byte is zero-padded. The method returns null only when the MD5 algorithm is
     * unavailable.
     */
    public String md5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for (byte anArray : array) {
                stringBuilder.append(Integer.toHexString((anArray & 0xff) | 0x100).substring(1, 3));
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("md5",e.getMessage());
        }
        return null;
    }

    private void goToMain(){
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the back stack, so pressing Back in
        // MainActivity cannot return to the registration form.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
