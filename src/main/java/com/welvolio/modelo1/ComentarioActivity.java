/*
 * Sends a user comment to the backend together with the name and phone number received in the
 * starting intent. onCreate reads those extras and creates one ApiComentario, which
 * EnviarComentario reuses for each send. The method builds a JSON body, shows a non-cancelable
 * spinner and hands the body to ApiComentario.salvar with success and error listeners. A
 * successful reply that carries a telefono field ends the activity through goToMain; every other
 * outcome leaves the user on this screen with a toast.
 */
package com.welvolio.modelo1;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvolio.modelo1.api.ApiComentario;

import org.json.JSONException;
import org.json.JSONObject;

public class ComentarioActivity extends AppCompatActivity {

    EditText etComentario;
    private ProgressDialog progressDialog;
    private ApiComentario apiComentario;
    String telefono="";
    String nombre="";
    /**
     * Phone number read back from the server reply; it is only logged.
     */
    String eltelefono="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentario);
        etComentario= findViewById(R.id.etComentario);
        Intent intent=getIntent();
        telefono=intent.getStringExtra("telefono");
        nombre=intent.getStringExtra("nombre");

        //Instanciar la api de comentarios
        apiComentario=new ApiComentario(this);
    }

    /**
     * Takes a View so it can serve as a layout click handler; it reads the comment field at call
     * time.
     */
    public void EnviarComentario(View v) {
        //if si etComentario no tiene datos no llamar al servicio
        if (etComentario.getText().toString().length()>0){
            // Text over 254 characters is cut to its first 254 and written back to the field, so a
            // 300-character comment is both sent and shown as 254; whitespace-only text still
            // passes the empty check above.
            if (etComentario.getText().toString().length()>254){
                etComentario.setText(etComentario.getText().toString().substring(0,254));
            }
            JSONObject servicio=new JSONObject();
            try {
                servicio.put("nombre",nombre);
                servicio.put("telefono",telefono);
                servicio.put("comentario",etComentario.getText().toString());
                // The dialog cannot be closed by back or outside touches, so each listener below
                // has to dismiss it itself.
                progressDialog=new ProgressDialog(this);
                progressDialog.setTitle("Ingresando Comentario");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                Log.d("VOLLEY","Antes de llamar a Apicomentario.salvar");

                apiComentario.salvar(servicio, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply without telefono throws before goToMain, so the user stays on
                        // the screen with an error toast; finally dismisses the dialog in both
                        // cases.
                        try {
                            Log.d("VOLLEY","En el onresponse");
                            eltelefono=response.getString("telefono");
                            Log.d("VOLLEY","telefono del response:"+eltelefono);
                            goToMain();
                        } catch (JSONException e) {
                            Toast.makeText(ComentarioActivity.this,"Error procesando respuesta",Toast.LENGTH_SHORT).show();
                        }finally {
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(ComentarioActivity.this,"Error en el servidor:"+error.getMessage(),Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this,"Error lanzando la peticion",Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }else{

            Toast.makeText(this,"No ha ingresado ningun comentario",Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Thanks the user and then finishes this activity, closing the comment screen.
     */
    public void goToMain(){
        Log.d("VOLLEY","En el gotomain");
        Toast.makeText(this,"Gracias por su comentario, el mismo que nos ayudara a mejorar",Toast.LENGTH_LONG).show();
        finish();
    }
}
