/*
 * Home screen after login: it greets the user with the name stored in the saved login data and
 * sends them to the ride request, comment, favorites, street query or sector screens, or back to
 * login. The name and phone read in onCreate are passed on to the comment and favorites screens.
 */
package com.welvolio.modelo1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvolio.modelo1.Utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UnoActivity extends AppCompatActivity {
    TextView tvNombre;
    String nombre ="",telefono="",jwt="";
    /**
     * Private preferences file "Preferences" that holds the saved login data.
     */
    private SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uno);

        tvNombre=findViewById(R.id.tv_nombre);
        prefs = getSharedPreferences("Preferences",MODE_PRIVATE);
        //get jwt from sharedPreferences
        jwt = Util.getUserJwtPrefs(prefs);
        Log.d("onlocation",jwt);
        try {
            // The stored value is JSON text that must contain "nombre" and "telefono".
            JSONObject obj = new JSONObject(jwt);
            Log.d("onlocation", obj.toString());
            nombre=obj.getString("nombre");
            telefono=obj.getString("telefono");
            tvNombre.setText("¡Bienvenido "+nombre+"!");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                // Plain logout returns to login but keeps the saved preferences.
                logOut();
                return true;
            case R.id.menu_forget_logout:
                // Deleting datas from sharedPreferences
                Util.removeSharedPreferences(prefs);
                logOut();
                return true;
            case R.id.menu_consulta:
                goToConsulta();
                return true;
            case R.id.menu_sectores:
                startActivity(new Intent(this, DosActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goToConsulta() {
        Intent intent = new Intent(this, CallesActivity.class);
        startActivity(intent);
    }


    private void logOut() {
        Intent i = new Intent(this, LoginActivity.class);
        // Clears the whole task, so Back from the login screen cannot return here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    public void IrGps(View view){
        Intent porGps = new Intent(this,MainActivity.class);
        startActivity(porGps);
    }

    public void IrComentario(View view){
        Intent porComentario = new Intent(this,ComentarioActivity.class);
        // Name and phone may be empty if onCreate could not read the saved data.
        porComentario.putExtra("telefono",telefono);
        porComentario.putExtra("nombre",nombre);
        startActivity(porComentario);
    }

    public void IrFavoritos(View view){
        Intent porFavoritos = new Intent(this,FavoritosActivity.class);
        porFavoritos.putExtra("telefono",telefono);
        porFavoritos.putExtra("nombre",nombre);
        startActivity(porFavoritos);
    }

}
