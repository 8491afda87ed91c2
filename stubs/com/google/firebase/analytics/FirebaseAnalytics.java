// Stand-in for Firebase Analytics: no service is reached; events and properties go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instancia = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instancia;
    }

    public void logEvent(String nombre, Bundle parametros) {
        Log.i("FirebaseAnalytics", nombre + " " + parametros);
    }

    public void setUserProperty(String nombre, String valor) {
        Log.i("FirebaseAnalytics", nombre + " = " + valor);
    }
}
