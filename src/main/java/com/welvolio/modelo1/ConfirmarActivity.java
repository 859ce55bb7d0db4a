/*
 * Shows the sector name passed in the sector extra and moves the focus to the comment field,
 * asking the system to open the soft keyboard for it.
 */
package com.welvolio.modelo1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ConfirmarActivity extends AppCompatActivity{
    Context context;
    private EditText etComentario;
    private TextView sector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmar);
        context=getApplicationContext();
        Intent intent=getIntent();
        String valor=intent.getStringExtra("sector");
        sector=findViewById(R.id.tvSector);
        sector.setText(valor);
        etComentario=findViewById(R.id.etComentario);
        etComentario.requestFocus();
        InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not started by the user, so the system may decline to
        // show the keyboard.
        imm.showSoftInput(etComentario,InputMethodManager.SHOW_IMPLICIT);
    }
}
