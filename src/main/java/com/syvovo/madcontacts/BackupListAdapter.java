/*
 * Renders backup rows with a name, size and date text. The names are passed in, and the sizes,
 * dates, text color and selected index are read from static fields of PrefsBackup, all by the same
 * row position. The selected row is highlighted; the other rows alternate between two shades.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class BackupListAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * This field is static, so each new adapter replaces the names seen by every instance of this
	 * class.
	 */
	static String[] backupNames;
	private final int[] rowColors;

	public BackupListAdapter(Context context, final String[] backupNamesArr) {
		super(context, R.layout.listitem_prefsbackup, backupNamesArr);
		this.context = context;
		backupNames = backupNamesArr;
		rowColors = new int[]{Color.TRANSPARENT, 0x10000000};
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem_prefsbackup, parent, false);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.sizeView = (TextView) convertView.findViewById(R.id.tvSize);
			holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(backupNames[position]);
		holder.nameView.setTextColor(PrefsBackup.textColor);
		// The position also indexes PrefsBackup.backupLayouts and backupDates, so those arrays
		// must stay in step with backupNames.
		holder.sizeView.setText(PrefsBackup.backupLayouts[position]);
		holder.sizeView.setTextColor(PrefsBackup.textColor);
		holder.dateView.setText(PrefsBackup.backupDates[position]);
		holder.dateView.setTextColor(PrefsBackup.textColor);
		// The highlight is checked before the stripe. With selectedIndex 3, row 3 shows 0xaabbbbbb
		// while rows 2 and 4 keep their parity colors. Both branches set a background, so a
		// recycled row never keeps a stale highlight.
		if(position == PrefsBackup.selectedIndex){
			convertView.setBackgroundColor(0xaabbbbbb);
		} else {
			convertView.setBackgroundColor(rowColors[position % 2]);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView sizeView;
		TextView dateView;
	}

}
