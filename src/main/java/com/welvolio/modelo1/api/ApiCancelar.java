/*
 * Sends the caller's JSON body in a PUT to a backend URL ending in a token, and Volley reports the
 * result through the two listeners passed to cancelar, which returns as soon as the request is
 * queued.
 */
package com.welvolio.modelo1.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCancelar {

    private static final String BASE_URL = "https://www.backend.example:8080/api";
    private RequestQueue queue;

    public ApiCancelar(Context context) {
        queue = Volley.newRequestQueue(context);
    }

    public final void cancelar(String token, JSONObject cuerpoJson,
                         Response.Listener<JSONObject> onSuccess,
                         Response.ErrorListener onError) throws JSONException {

        // The token is used as the last path segment exactly as given, so a token "abc" produces
        // BASE_URL + "/servicio/abc".
        String url = BASE_URL + "/servicio/" + token;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                cuerpoJson,
                onSuccess,
                onError
        );

        queue.add(request);
    }

}
