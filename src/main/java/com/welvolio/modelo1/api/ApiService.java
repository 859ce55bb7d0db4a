package com.welvolio.modelo1.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

    // URL base de la API
    private static final String BASE_URL = "https://www.backend.example:8080/";
    private RequestQueue queue;

    // Constructor: inicializa el Volley Request Queue (cola de solicitudes)
    public ApiService(Context context) {
        queue = Volley.newRequestQueue(context);
    }

    // Método para iniciar sesión
    public final void login(String usuario, String clave, boolean recordarme,
                      Response.Listener<JSONObject> onSuccess,
                      Response.ErrorListener onError) throws JSONException {

        String url = BASE_URL + "autoriza"; // Endpoint de inicio de sesión

        // Crea el cuerpo JSON (datos que se enviarán al backend)
        JSONObject cuerpoJson = new JSONObject();
        cuerpoJson.put("username", usuario);
        cuerpoJson.put("pass", clave);
        cuerpoJson.put("rememberMe", recordarme);

        // Construye la solicitud HTTP (POST a endpoint)
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,   // Método HTTP
                url,                   // URL completa
                cuerpoJson,            // JSON con credenciales
                onSuccess,             // Acción si todo sale bien
                onError                // Acción si hay error
        );

        // Añade la solicitud a la cola de Volley
        queue.add(request);
    }

    // Método para registrar un nuevo usuario
    public final void registro(String nombre, String telefono, String correo, String clave,
                         Response.Listener<JSONObject> onSuccess,
                         Response.ErrorListener onError) throws JSONException {

        String url = BASE_URL + "nuevo-usuarioa"; // Endpoint de registro

        JSONObject cuerpoJson = new JSONObject();
        cuerpoJson.put("nombre", nombre);
        cuerpoJson.put("email", correo);
        cuerpoJson.put("pass", clave);
        cuerpoJson.put("telefono", telefono);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                cuerpoJson,
                onSuccess,
                onError
        );

        queue.add(request);
    }

    // solicitar reestablecimiento de clave
    public final void solicitarRestablecimiento(String email,
                                          Response.Listener<JSONObject> onSuccess,
                                          Response.ErrorListener onError) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("email", email.trim().toLowerCase());
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "solicitar-restablecimiento",
                body,
                onSuccess,
                onError
        );
        queue.add(request);
    }

    // restablecer clave luego de recibir el token
    public final void restablecerClave(String token, String nuevaClave,
                                 Response.Listener<JSONObject> onSuccess,
                                 Response.ErrorListener onError) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("nuevaClave", nuevaClave);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "restablecer-clave",
                body,
                onSuccess,
                onError
        );
        queue.add(request);
    }


}
