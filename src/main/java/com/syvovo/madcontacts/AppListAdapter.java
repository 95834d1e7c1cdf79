/*
 * Displays app names and icons from two parallel arrays as rows of listitemapps, reusing each
 * row's views through a ViewHolder kept in the row's tag. Text color comes from this widget's own
 * preferences file, and rows alternate between two background colors by position.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AppListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private String[] appNames;
	private Drawable[] appIcons;
	/**
	 * Row backgrounds are picked by position parity: even rows are transparent, odd rows get
	 * 0x60000000, which is black with an alpha of 0x60.
	 */
	private final int[] rowColors;
	private SharedPreferences prefs;

	public AppListAdapter(Context context, int widgetId, final String[] appNamesArr, Drawable[] appIconsArr) {
		super(context, R.layout.listitemapps, appNamesArr);
		this.context = context;
		appNames = appNamesArr;
		appIcons = appIconsArr;
		rowColors = new int[]{Color.TRANSPARENT, 0x60000000};
		// The widget id is appended to the base name, so widget 7 reads
		// "com.syvovo.madcontacts.preferences7".
		prefs = context.getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitemapps, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.label = (TextView) convertView.findViewById(R.id.tvAppName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The adapter's count comes from appNamesArr, so appIcons must have at least as many
		// entries for the same position to be valid.
		holder.icon.setBackgroundDrawable(appIcons[position]);
		// The color is read on every bind and is white when the key is unset.
		holder.label.setTextColor(prefs.getInt("textColorCScreen", 0xffffffff));
		holder.label.setText(appNames[position]);
		convertView.setBackgroundColor(rowColors[position % 2]);

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView label;
	}

}
