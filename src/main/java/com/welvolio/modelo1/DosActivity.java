/*
 * Lists a fixed set of five sector names and, on a tap, opens ConfirmarActivity with the chosen
 * name in the sector extra. The same names list backs the adapter, so the clicked position indexes
 * it directly. IrGps starts MainActivity instead.
 */
package com.welvolio.modelo1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class DosActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private List<String> names=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dos);
        mListView=findViewById(R.id.listaSector);
        names.add("San Jose");
        names.add("Viva Alfaro");
        names.add("San Camilo");
        names.add("Parroquia Siete de Octubre");
        names.add("El Guayacan");
        mAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,names);
        mListView.setAdapter(mAdapter);
        // The activity itself handles taps, through onItemClick below.
        mListView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("sector","Selecciono un barrio");
        // Tapping position 2, for example, shows "Sector seleccionado:2 San Camilo" and passes
        // "San Camilo" on.
        Toast.makeText(this,"Sector seleccionado:" + position + " " + names.get(position),Toast.LENGTH_SHORT).show();
        Intent intentComentario=new Intent(this, ConfirmarActivity.class);
        intentComentario.putExtra("sector",names.get(position));
        startActivity(intentComentario);
    }

    /**
     * Public with a View parameter so a layout button can call it; it starts MainActivity without
     * finishing this one, so back returns here.
     */
    public void IrGps(View v){
        Intent porGps=new Intent(this, MainActivity.class);
        startActivity(porGps);
    }
}
