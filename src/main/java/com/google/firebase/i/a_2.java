package com.google.firebase.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the data-collection default for one name. The value is read once, at construction.
 */
public class a_2 {
    private final Context a_5;
    private final SharedPreferences b;
    private final AtomicBoolean c;

    public a_2(Context context, String str, Publisher eventHandler) {
        this.a_5 = a(context);
        // There is one preferences file per str, opened from a_5, which stays readable before the
        // user unlocks the device.
        this.b = this.a_5.getSharedPreferences("com.google.firebase.common.prefs:" + str, 0);
        // Cached here, so later changes to the preference or the manifest are not seen by a().
        this.c = new AtomicBoolean(b());
    }

    // From API 24 on, switches to the device-protected storage context unless the given one already is
    private static Context a(Context context) {
        if (Build.VERSION.SDK_INT < 24 || ContextCompat.isDeviceProtectedStorage(context)) {
            return context;
        }
        return ContextCompat.createDeviceProtectedStorageContext(context);
    }

    /**
     * A stored preference wins, then the manifest meta-data key. The result is true when neither
     * is set or the package lookup fails.
     */
    private boolean b() {
        if (this.b.contains("firebase_data_collection_default_enabled")) {
            return this.b.getBoolean("firebase_data_collection_default_enabled", true);
        }
        ApplicationInfo applicationInfo;
        try {
            PackageManager packageManager = this.a_5.getPackageManager();
            if (packageManager != null && (applicationInfo = packageManager.getApplicationInfo(this.a_5.getPackageName(), 128)) != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return true;
    }

    public boolean a() {
        return this.c.get();
    }
}
