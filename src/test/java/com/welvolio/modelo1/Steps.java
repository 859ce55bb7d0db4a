package com.welvolio.modelo1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.welvolio.modelo1.Utils.Util;
import com.welvolio.modelo1.api.ApiService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helper: waits on the stub backend, makes fresh accounts on it, and clicks as a user. */
final class Steps {
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Steps() {
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    static Intent next(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A phone number that no test has registered yet. */
    static String newPhone() {
        return String.format("09%08d", (System.currentTimeMillis() * 10 + SEQ.incrementAndGet()) % 100000000L);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers an account through ApiService and keeps its session as the app does. */
    static JSONObject session(String telefono, String clave) {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        try {
            new ApiService(app()).registro("Cliente Prueba", telefono, telefono + "@correo.ec", clave,
                    reply::set, error -> { throw new AssertionError(error); });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        await(() -> reply.get() != null);
        Util.setLogged(app().getSharedPreferences("Preferences", Context.MODE_PRIVATE), reply.get().toString());
        return reply.get();
    }

    /** A GET to the backend, as the test's own look at its state. */
    static JSONObject get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The reset link of the last mail that the backend sent to the address. */
    static String resetLink(String email) throws Exception {
        String mails = new String(Files.readAllBytes(Paths.get(System.getProperty("outbox"))), StandardCharsets.UTF_8);
        int at = mails.lastIndexOf("Para: " + email + "\n");
        assertTrue("no mail to " + email, at >= 0);
        int link = mails.indexOf("Enlace: ", at) + "Enlace: ".length();
        return mails.substring(link, mails.indexOf('\n', link));
    }

    /** Calls the page's bridge object as the map page does. */
    static void bridge(WebView page, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface(name);
        Method call = bridge.getClass().getMethod(method,
                args.length == 0 ? new Class<?>[0] : new Class<?>[] {double.class, double.class});
        call.setAccessible(true);
        call.invoke(bridge, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button that shows the text, as a user taps it. */
    static void click(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
