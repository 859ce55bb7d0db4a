/*
 * Loads the saved addresses for the phone number received in the intent and lets the user pick one
 * to open ServiceActivity. onCreate sets up the queue, preferences and views, then
 * jsonArrayRequest sends an authorized GET. Its reply is turned into a JSON array by
 * normalizeJsonResponse and passed to renderFavoritos. That method fills parallel per-row arrays,
 * binds a custom adapter over them and only then registers the click listener, so onItemClick can
 * read the arrays at the tapped position. Status messages for each step go to tv_Estado.
 */
package com.welvolio.modelo1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvolio.modelo1.Utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritosActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String URL="https://www.transporte.example:8080/api/servicio/clientesa/";
    TextView tv_Estado;
    RequestQueue requestQueue;
    private SharedPreferences prefs;

    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private List<String> names=new ArrayList<>();
    /**
     * Parallel arrays, all of length size and rebuilt on each non-empty render, where index i
     * holds the fields of list row i.
     */
    String titulos[];
    String observa[];
    String vlatitud[];
    String vlongitud[];
    String vcalle1[];
    String vcalle2[];
    String vnumero[];
    String vreferencia[];
    String telefono="";
    /**
     * Fixed city value sent with every selection.
     */
    String ciudad="Quevedo";
    /**
     * Row count shared by renderFavoritos and the adapter's getCount.
     */
    int size=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritos);
        requestQueue= Volley.newRequestQueue(this);
        // Preferences handed to Util to read the session token, both before sending and again in
        // getHeaders.
        prefs = getSharedPreferences("Preferences", MODE_PRIVATE);
        mListView=findViewById(R.id.listaFavoritos);
        tv_Estado=findViewById(R.id.tv_Estado);
        tv_Estado.setText("Cargando direcciones...");

        Intent intent=getIntent();
        telefono=intent.getStringExtra("telefono");
        jsonArrayRequest();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.d("sector","Selecciono un favorito");
        Toast.makeText(this,"Favorito seleccionado:" +i+" "+names.get(i),Toast.LENGTH_SHORT).show();
        Intent intentService=new Intent(this, ServiceActivity.class);
        intentService.putExtra("callePrincipal",vcalle1[i]);
        intentService.putExtra("numero",vnumero[i]);
        intentService.putExtra("calleTransversal",vcalle2[i]);
        intentService.putExtra("referencia",vreferencia[i]);
        intentService.putExtra("latitud",vlatitud[i]);
        intentService.putExtra("longitud",vlongitud[i]);
        intentService.putExtra("ciudad",ciudad);
        startActivity(intentService);
    }

    private void jsonArrayRequest(){
        // Stops before any request when there is no phone number, since the number forms the last
        // path segment.
        if (telefono == null || telefono.trim().length() == 0) {
            tv_Estado.setText("No se pudo identificar el teléfono");
            return;
        }

        // A blank stored token also stops here, so no call is made without credentials.
        if (Util.getUserTokenPrefs(prefs).trim().isEmpty()) {
            tv_Estado.setText("La sesión no tiene un token válido. Vuelva a iniciar sesión.");
            return;
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                URL + Uri.encode(telefono),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parse errors, including a body that is neither an array nor an
                            // object, land in the catch and show a failure status instead of the
                            // list.
                            renderFavoritos(normalizeJsonResponse(response));
                        } catch (JSONException e) {
                            Log.e("FavoritosActivity", "Respuesta invalida de favoritos: " + response);
                            tv_Estado.setText("No fue posible obtener los favoritos");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("FavoritosActivity", "Error al consultar favoritos", error);
                        tv_Estado.setText("Error al consultar favoritos");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = Util.getUserTokenPrefs(prefs);
                if (!token.trim().isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };

        requestQueue.add(stringRequest);
    }

    /**
     * Accepts three shapes: null or blank gives an empty array, text starting with "[" is parsed
     * as an array, and text starting with "{" is wrapped as a one-element array, so {"calle1":"A"}
     * yields length 1; anything else throws.
     */
    private JSONArray normalizeJsonResponse(String response) throws JSONException {
        String body = response == null ? "" : response.trim();
        if (body.length() == 0) {
            return new JSONArray();
        }

        if (body.startsWith("[")) {
            return new JSONArray(body);
        }

        if (body.startsWith("{")) {
            JSONObject jsonObject = new JSONObject(body);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            return jsonArray;
        }

        throw new JSONException("Respuesta inesperada: " + body);
    }

    private void renderFavoritos(JSONArray response) throws JSONException {
        // Cleared first so a repeated load does not keep old rows.
        names.clear();
        size = response.length();
        // With no rows the adapter is removed and the method returns before the arrays are
        // rebuilt.
        if (size == 0){
            tv_Estado.setText("No tienes favoritos guardados");
            Toast.makeText(this,"No tiene favoritos",Toast.LENGTH_LONG).show();
            mListView.setAdapter(null);
            return;
        }

        titulos = new String[size];
        observa = new String[size];
        vcalle1 = new String[size];
        vcalle2 = new String[size];
        vnumero = new String[size];
        vlatitud = new String[size];
        vlongitud = new String[size];
        vreferencia = new String[size];

        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = response.getJSONObject(i);
            // optString defaults to an empty string, so a missing field does not abort the loop;
            // getJSONObject still throws if an entry is not an object.
            String calle1=jsonObject.optString("calle1","");
            String calle2=jsonObject.optString("calle2","");
            String observa=jsonObject.optString("observacion","");
            String numero=jsonObject.optString("numero","");
            String slatitud=jsonObject.optString("latitud","");
            String slongitud=jsonObject.optString("longitud","");

            vcalle1[i]=calle1;
            vcalle2[i]=calle2;
            vnumero[i]=numero;
            vlatitud[i]=slatitud;
            vlongitud[i]=slongitud;
            vreferencia[i]=observa;
            names.add(calle1+" y "+calle2+" OBS:"+observa);
            titulos[i] = calle1+" y "+calle2;
            // The local observa shadows the field, so the field needs this here.
            this.observa[i] = observa;
        }

        // Singular for one entry, for example "1 favorito", plural otherwise, for example "3
        // favoritos".
        tv_Estado.setText(size + (size == 1 ? " favorito" : " favoritos"));
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return size;
            }

            @Override
            public Object getItem(int position) {
                return titulos[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row view when one is given and inflates a new row only when
                // convertView is null.
                if (convertView == null) {
                    convertView = LayoutInflater.from(FavoritosActivity.this)
                            .inflate(R.layout.item_favorito, parent, false);
                }
                TextView titulo = convertView.findViewById(R.id.favoritoTitulo);
                TextView observacion = convertView.findViewById(R.id.favoritoObservacion);
                titulo.setText(titulos[position]);
                // A blank observation shows "Sin referencia"; otherwise the observation is
                // uppercased using the device locale.
                observacion.setText(FavoritosActivity.this.observa[position].trim().length() == 0
                        ? "Sin referencia"
                        : FavoritosActivity.this.observa[position].toUpperCase(Locale.getDefault()));
                return convertView;
            }
        };

        mListView.setAdapter(adapter);
        // Set only after the arrays are filled, so a tap always finds data at its position.
        mListView.setOnItemClickListener(this);
    }

    public void regresarPrincipal(View v){
        Intent intent = new Intent(this,UnoActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, leaving UnoActivity as its only
        // activity so back does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
