/*
 * Asks for the READ_CONTACTS permission on behalf of the widget given in the widgetId extra. It
 * closes at once if the permission is already held. Otherwise it waits for the user's answer and,
 * only when access is granted, asks WidgetProvider4x1 to update that widget before finishing.
 */
package com.syvovo.madcontacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permissions
 *  - requests permission to read contacts
 */
public class PermissionsCheck extends AppCompatActivity {

    private int widgetId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("widgetId", -1);
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ) {
            // Request code 0 is the value that onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        else {
            finish(); // Permission was granted.  Do nothing.
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if( requestCode == 0 ) {
            // If request is cancelled, the returned arrays will be empty
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                WidgetProvider4x1.requestUpdate(this, widgetId);
            }
            finish();
        }
    }


}
