/*
 * Backup agent that hands the four slot files (backup1 to backup4) to the system backup service
 * under one helper key. It holds WidgetProvider4x1.backupFileLock around backup and restore, so
 * they cannot run while PrefsBackup is reading or writing those files.
 */
package com.syvovo.madcontacts;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class PrefsBackupAgentHelper extends BackupAgentHelper {
	@Override
	public void onCreate() {
		// These names must match the files PrefsBackup creates in getFilesDir().
		FileBackupHelper bak = new FileBackupHelper(this, new String[] { "backup1", "backup2", "backup3", "backup4" });
		addHelper("prefbackupfiles", bak);
	}

	@Override    
	public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		synchronized(WidgetProvider4x1.backupFileLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override    
	public void onRestore (BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		synchronized(WidgetProvider4x1.backupFileLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}	
}
