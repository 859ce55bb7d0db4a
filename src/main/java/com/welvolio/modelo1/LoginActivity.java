/*
 * Reads the form, checks it, and hands the phone, password and remember flag to ApiService.login,
 * whose listeners answer later. The spinner in progressDialog is shown before the call and is
 * closed by whichever listener answers, or by the catch if the call throws. A successful answer is
 * turned into text and stored with Util.saveOnPreferences, and then the home screen replaces the
 * whole task. The reset path goes from a dialog with a single email field to
 * ApiService.solicitarRestablecimiento, with no spinner, and ends in a toast.
 */
package com.welvolio.modelo1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. Logs in through ApiService.login (the user is the phone number), asks for the
 * password reset mail, and opens RegisterActivity. Credentials saved with "recordarme" fill the form.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText usuario, clave;
    private CheckBox recordarme;
    private SharedPreferences prefs;
    private ApiService apiService;
    /**
     * Kept as a field so the async listeners can close it; a new dialog is made on each login
     * attempt.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiService = new ApiService(this);
        // Util's getters and saveOnPreferences are all passed this store, so the session and the
        // remembered credentials sit under the name "Preferences".
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        usuario = findViewById(R.id.edit_usuario);
        clave = findViewById(R.id.edit_clave);
        recordarme = findViewById(R.id.check_recordarme);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_registro).setOnClickListener(this);
        findViewById(R.id.button_olvido).setOnClickListener(this);

        usuario.setText(Util.getUserPhonePrefs(prefs));
        clave.setText(Util.getUserPassPrefs(prefs));
        // The getters return "" when nothing is remembered, so the box is ticked only when a phone
        // was saved. After a login with the box clear, saveOnPreferences has removed the phone, so
        // both fields start empty and the box starts clear.
        recordarme.setChecked(usuario.length() > 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_login:
                login();
                break;
            case R.id.button_registro:
                // Registration opens on top of this form, so Back from it returns here.
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.button_olvido:
                pedirCorreo();
                break;
        }
    }

    private void login() {
        // Only the phone is trimmed; spaces in the password are sent as typed.
        final String telefono = usuario.getText().toString().trim();
        final String laClave = clave.getText().toString();
        // An empty field stops here, before any dialog is shown or request is sent.
        if (telefono.length() == 0 || laClave.length() == 0) {
            Toast.makeText(this, "Ingrese su teléfono y su clave", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Iniciando session");
            // Neither Back nor a touch outside closes the spinner, so it stays until a listener or
            // the catch below dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            apiService.login(telefono, laClave, recordarme.isChecked(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            try {
                                // An indent of 1 puts each member on its own line as "key": value,
                                // with a space after the colon; this text is the session stored
                                // under "jwt".
                                String json = response.toString(1);
                                // The box is read again here, when the answer arrives, so
                                // unticking it while the request runs removes the credentials
                                // instead of saving them.
                                Util.saveOnPreferences(recordarme.isChecked(), prefs, telefono, laClave, json);
                                Intent i = new Intent(LoginActivity.this, UnoActivity.class);
                                // Clearing the task drops this screen, so Back from the home
                                // screen does not return to the login form.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } catch (JSONException e) {
                                Toast.makeText(LoginActivity.this, "Error procesando respuesta", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, Util.mensajeDe(error, "No se pudo iniciar sesión"), Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (JSONException e) {
            Toast.makeText(this, "Error lanzando la peticion", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    private void pedirCorreo() {
        final EditText correo = new EditText(this);
        correo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        correo.setHint("Correo");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Ingrese el correo de su cuenta para restablecer la clave");
        builder.setView(correo);
        builder.setCancelable(true);
        // There is only a positive button; the dialog is cancelable, so Back closes it without
        // sending a request.
        builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // An empty address still closes the dialog; the check happens in
                // solicitarRestablecimiento, which answers with a toast.
                solicitarRestablecimiento(correo.getText().toString().trim());
            }
        });
        builder.create().show();
    }

    private void solicitarRestablecimiento(String email) {
        if (email.length() == 0) {
            Toast.makeText(this, "Ingrese su correo", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            apiService.solicitarRestablecimiento(email,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Shows the server's "mensaje"; when the answer has none, the fixed
                            // hint is used instead.
                            Toast.makeText(LoginActivity.this,
                                    response.optString("mensaje", "Revise su correo"), Toast.LENGTH_LONG).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(LoginActivity.this,
                                    Util.mensajeDe(error, "No se pudo solicitar el restablecimiento"), Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (JSONException e) {
            Toast.makeText(this, "Error lanzando la peticion", Toast.LENGTH_SHORT).show();
        }
    }
}
