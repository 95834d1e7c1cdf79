package com.google.firebase.g;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when a heart beat was last sent, per name and for all names together.
 */
class HeartBeatInfoStorage {
    private static final String GLOBAL = "fire-global";
    private final SharedPreferences sharedPreferences;

    private HeartBeatInfoStorage(Context context) {
        this.sharedPreferences = context.getSharedPreferences("FirebaseAppHeartBeat", 0);
    }

    static HeartBeatInfoStorage getInstance(Context context) {
        return new HeartBeatInfoStorage(context);
    }

    // True, and now stored, when nothing is stored for the name or a day or more has passed
    synchronized boolean shouldSendSdkHeartBeat(String name, long now) {
        if (this.sharedPreferences.contains(name) && now - this.sharedPreferences.getLong(name, -1) < 86400000L) {
            return false;
        }
        this.sharedPreferences.edit().putLong(name, now).apply();
        return true;
    }

    boolean shouldSendGlobalHeartBeat(long now) {
        return shouldSendSdkHeartBeat(GLOBAL, now);
    }
}
