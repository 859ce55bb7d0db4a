/*
 * Completes a password reset opened from a link. onCreate takes the "token" query parameter from
 * the launching Intent's data URI, and the button calls restablecer. restablecer checks the token,
 * the password length and the confirmation before sending token and new password through
 * ApiService.restablecerClave. On success it shows the server's "mensaje" (or a default text) and
 * restarts at LoginActivity; on failure it shows the text from Util.mensajeDe.
 */
package com.welvolio.modelo1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

    private EditText editNuevaClave;
    private EditText editConfirmarClave;
    private ApiService apiService;
    /**
     * Stays empty when the Activity is opened without a data URI or the URI has no token, and
     * restablecer then refuses to send.
     */
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        apiService = new ApiService(this);
        editNuevaClave = findViewById(R.id.editNuevaClave);
        editConfirmarClave = findViewById(R.id.editConfirmarClave);
        Button btnRestablecer = findViewById(R.id.btnRestablecerClave);

        Intent intent = getIntent();
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            token = data.getQueryParameter("token");
            // getQueryParameter returns null for a missing parameter. Turning that into "" lets
            // restablecer test the length alone.
            if (token == null) token = "";
        }

        btnRestablecer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restablecer();
            }
        });
    }

    private void restablecer() {
        String clave = editNuevaClave.getText().toString();
        String confirmar = editConfirmarClave.getText().toString();

        // The token is checked first, so a bad link is reported before any password complaint. In
        // the next check, a four-character password such as "abcd" passes and "abc" does not.
        if (token.length() == 0) {
            Toast.makeText(this, "El enlace no contiene un token valido", Toast.LENGTH_LONG).show();
            return;
        }
        if (clave.length() < 4) {
            Toast.makeText(this, "La clave debe tener al menos 4 caracteres", Toast.LENGTH_LONG).show();
            return;
        }
        if (!clave.equals(confirmar)) {
            Toast.makeText(this, "Las claves no coinciden", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            apiService.restablecerClave(token, clave,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Toast.makeText(ResetPasswordActivity.this,
                                    response.optString("mensaje", "Clave restablecida correctamente"),
                                    Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                            // Clearing the task removes this screen, so Back from LoginActivity
                            // does not return to the reset form.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(ResetPasswordActivity.this,
                                    Util.mensajeDe(error, "No se pudo restablecer la clave"), Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (JSONException e) {
            Toast.makeText(this, "No se pudo enviar la solicitud", Toast.LENGTH_LONG).show();
        }
    }
}
