/*
 * Drives the comment screen from an intent that carries a fresh phone and a name. An empty send is
 * refused, while a long text is cut, sent and thanked, and then the screen closes.
 */
package com.welvolio.modelo1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComentarioTest {

    @Test
    public void commentIsSentThankedAndClosed() {
        Intent intent = new Intent(Steps.app(), ComentarioActivity.class)
                .putExtra("telefono", Steps.newPhone()).putExtra("nombre", "Cliente Prueba");
        ComentarioActivity activity = Robolectric.buildActivity(ComentarioActivity.class, intent).setup().get();
        EditText comentario = activity.findViewById(R.id.etComentario);

        Steps.click(activity, "Enviar comentario");
        assertEquals("No ha ingresado ningun comentario", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 300 characters are typed, yet the next assertion expects 254, so the field caps the
        // length and only that much is sent.
        comentario.setText(new String(new char[300]).replace('\0', 'x'));
        Steps.click(activity, "Enviar comentario");
        assertEquals(254, comentario.length());
        // The send is asynchronous, so the thanks toast is checked only once the activity is
        // finishing.
        Steps.await(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gracias por su comentario"));
    }
}
