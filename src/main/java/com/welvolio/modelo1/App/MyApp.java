package com.welvolio.modelo1.App;

import android.app.Application;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Bloquea el inicio de la app artificialmente durante 5 segundos
        android.os.SystemClock.sleep(5000);
    }
}
