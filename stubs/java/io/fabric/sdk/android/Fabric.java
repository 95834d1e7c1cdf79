package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for the Fabric kit host, which no registry serves: starting a kit does nothing here.
 */
public class Fabric {

    public static Fabric with(Context context, Crashlytics kit) {
        return new Fabric();
    }
}
