/*
 * Looks up street intersections that match the typed address on a remote service and lists them.
 * onCreate creates one Volley request queue and then binds the views. The button sends the field
 * text as a GET to the base URL plus the encoded text. The JSON array that comes back replaces the
 * text view's content, one block per entry. The queue field is shared by the request methods, and
 * onCreate creates it before any button can be bound.
 */
package com.welvolio.modelo1;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallesActivity extends AppCompatActivity {

    EditText et_Direccion;
    TextView tv_DireccionCompleta;
    Button btn_Consultar;

    RequestQueue requestQueue;

    /**
     * Base endpoint; the query text is appended directly as the last path segment, which is why
     * the trailing slash is part of the constant.
     */
    private static final String URL="https://www.transporte.example:8080/api/servicio/buscardireccion/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calles);
        //Instanciar el requestQueue
        requestQueue= Volley.newRequestQueue(this);
        initUI();
    }

    void initUI(){
        et_Direccion=findViewById(R.id.et_Direccion);
        tv_DireccionCompleta=findViewById(R.id.tv_DireccionCompleta);
        btn_Consultar=findViewById(R.id.btn_consultar);
        // Clicks go only to the JSON array lookup, so every search is answered as a list of
        // intersection objects.
        btn_Consultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jsonArrayRequest();
            }
        });
    }

    private void stringRequest(){
        /**
         * Post or get
         * url
         * Response listener
         * Error listener
         *
         */
        StringRequest request=new StringRequest(Request.Method.GET, URL+et_Direccion.getText().toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                tv_DireccionCompleta.setText(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tv_DireccionCompleta.setText(error.getMessage());
            }
        });

        requestQueue.add(request);

    }

    /**
     * Encodes the typed text before appending it so spaces and slashes stay inside one path
     * segment; for example "Av 7 de Octubre" becomes "Av%207%20de%20Octubre".
     */
    private void jsonArrayRequest(){
        JsonArrayRequest jsonArrayRequest=new JsonArrayRequest(
                Request.Method.GET,
                URL+Uri.encode(et_Direccion.getText().toString()), //url a consumir
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Clears the view first so results replace the previous search instead of
                        // adding to it; an empty array therefore leaves the view blank.
                        int size=response.length();
                        tv_DireccionCompleta.setText("");
                        for (int i=0;i<size;i++)
                            try {
                                JSONObject jsonObject=(JSONObject) response.get(i);
                                String calle1=jsonObject.getString("calle1");
                                String calle2=jsonObject.getString("calle2");
                                String slatitud=jsonObject.getString("latitud");
                                String slongitud=jsonObject.getString("longitud");
                                String zona=jsonObject.getString("zona");
                                tv_DireccionCompleta.append(calle1+" y "+calle2+"\nlat:"+slatitud+" lon:"+slongitud+" zona:"+zona+"\n\n");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows Volley's message for network, timeout or HTTP errors in the same view used
                // for results, replacing anything shown before.
                tv_DireccionCompleta.setText(error.getMessage());
            }
        });
        requestQueue.add(jsonArrayRequest);
    }
}
