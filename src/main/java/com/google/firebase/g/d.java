package com.google.firebase.g;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when a heart beat was last sent, per name and for all names together.
 */
class d {
    private static final String b = "fire-global";
    private final SharedPreferences a;

    private d(Context context) {
        this.a = context.getSharedPreferences("FirebaseAppHeartBeat", 0);
    }

    static d a(Context context) {
        return new d(context);
    }

    // True, and now stored, when nothing is stored for the name or a day or more has passed
    synchronized boolean a(String name, long now) {
        if (this.a.contains(name) && now - this.a.getLong(name, -1) < 86400000L) {
            return false;
        }
        this.a.edit().putLong(name, now).apply();
        return true;
    }

    boolean a(long now) {
        return a(b, now);
    }
}
