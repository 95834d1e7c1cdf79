/*
 * Checks the order of DataCollectionConfigStorage's sources, building a new instance after each
 * change because the value is read only at construction.
 */
package com.google.firebase.i;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionDefaultTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedPreferenceThenManifestMetaDataThenTrue() throws Exception {
        // With nothing stored and no meta-data, the fallback true applies.
        assertTrue(new DataCollectionConfigStorage(context, "app", null).isEnabled());

        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("firebase_data_collection_default_enabled", false);
        // Installing the package again with the meta-data set to false lets the manifest decide.
        shadowOf(context.getPackageManager()).installPackage(info);
        assertFalse(new DataCollectionConfigStorage(context, "app", null).isEnabled());

        // stored in the device-protected storage, which is readable before the user unlocks
        context.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:app", 0).edit()
                .putBoolean("firebase_data_collection_default_enabled", true).commit();
        // The stored true now wins over the manifest's false, which shows that the constructor
        // reads the device-protected preferences file for this key.
        assertTrue(new DataCollectionConfigStorage(context, "app", null).isEnabled());
    }
}
