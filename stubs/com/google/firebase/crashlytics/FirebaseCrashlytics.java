// Stand-in for Firebase Crashlytics: no service is reached; recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instancia = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instancia;
    }

    public void recordException(Throwable error) {
        Log.e("FirebaseCrashlytics", "recordException", error);
    }
}
