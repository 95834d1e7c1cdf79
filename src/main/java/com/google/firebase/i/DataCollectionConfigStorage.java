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
public class DataCollectionConfigStorage {
    private final Context applicationContext;
    private final SharedPreferences sharedPreferences;
    private final AtomicBoolean dataCollectionDefaultEnabled;

    public DataCollectionConfigStorage(Context context, String persistenceKey, Publisher eventHandler) {
        this.applicationContext = directBootSafe(context);
        // There is one preferences file per persistenceKey, opened from applicationContext, which stays readable before the
        // user unlocks the device.
        this.sharedPreferences = this.applicationContext.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
        // Cached here, so later changes to the preference or the manifest are not seen by isEnabled().
        this.dataCollectionDefaultEnabled = new AtomicBoolean(readAutoDataCollectionEnabled());
    }

    // From API 24 on, switches to the device-protected storage context unless the given one already is
    private static Context directBootSafe(Context context) {
        if (Build.VERSION.SDK_INT < 24 || ContextCompat.isDeviceProtectedStorage(context)) {
            return context;
        }
        return ContextCompat.createDeviceProtectedStorageContext(context);
    }

    /**
     * A stored preference wins, then the manifest meta-data key. The result is true when neither
     * is set or the package lookup fails.
     */
    private boolean readAutoDataCollectionEnabled() {
        if (this.sharedPreferences.contains("firebase_data_collection_default_enabled")) {
            return this.sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true);
        }
        ApplicationInfo applicationInfo;
        try {
            PackageManager packageManager = this.applicationContext.getPackageManager();
            if (packageManager != null && (applicationInfo = packageManager.getApplicationInfo(this.applicationContext.getPackageName(), PackageManager.GET_META_DATA)) != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return true;
    }

    public boolean isEnabled() {
        return this.dataCollectionDefaultEnabled.get();
    }
}
