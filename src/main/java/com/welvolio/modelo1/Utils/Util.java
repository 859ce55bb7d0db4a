package com.welvolio.modelo1.Utils;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/** La sesion (el JSON que responde el servidor) y los datos recordados del login. */
public final class Util {

    private Util() {
        // no instanciar
    }

    public static void setLogged(SharedPreferences prefs, String json) {
        prefs.edit().putString("jwt", json).apply();
    }

    /** Guarda la sesion; con recordar tambien el telefono y la clave para el formulario de login. */
    public static void saveOnPreferences(boolean recordar, SharedPreferences prefs, String telefono, String clave, String json) {
        SharedPreferences.Editor editor = prefs.edit().putString("jwt", json);
        if (recordar) {
            editor.putString("telefono", telefono).putString("clave", clave);
        } else {
            editor.remove("telefono").remove("clave");
        }
        editor.apply();
    }

    public static String getUserJwtPrefs(SharedPreferences prefs) {
        return prefs.getString("jwt", "");
    }

    public static String getUserPhonePrefs(SharedPreferences prefs) {
        return prefs.getString("telefono", "");
    }

    public static String getUserPassPrefs(SharedPreferences prefs) {
        return prefs.getString("clave", "");
    }

    /** El "token" de la sesion guardada, "" si no hay. */
    public static String getUserTokenPrefs(SharedPreferences prefs) {
        try {
            return new JSONObject(getUserJwtPrefs(prefs)).optString("token", "");
        } catch (JSONException e) {
            return "";
        }
    }

    public static void removeSharedPreferences(SharedPreferences prefs) {
        prefs.edit().clear().apply();
    }

    /**
     * El "mensaje" de la respuesta de error del servidor, o el texto generico. networkResponse es
     * null cuando no llego respuesta HTTP; un cuerpo que no es JSON, o sin "mensaje", deja el generico.
     */
    public static String mensajeDe(VolleyError error, String generico) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                return new JSONObject(new String(error.networkResponse.data)).optString("mensaje", generico);
            } catch (JSONException ignored) {
            }
        }
        return generico;
    }
}
