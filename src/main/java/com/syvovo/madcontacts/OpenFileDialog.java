/*
 * Browses the device's folders in a dialog-sized activity, starting at a MadContacts folder on
 * external storage. It is used either to pick a file to restore from or to save a widget's
 * preferences as a backup file. onCreate reads the widgetId and saveMode extras, loads that
 * widget's preferences, creates the folder and calls setupViews. setupViews sizes the window,
 * builds the background from stored colours and attaches FileListAdapter, which lists folders
 * through FileEntry.listChildren. Row clicks either open a folder or toggle selectedEntry, which
 * also enables or disables goButton. In restore mode Go returns the chosen path; in save mode Add
 * and Go open showActionDialog, which serializes the preferences and writes them through
 * writeFile.
 */
package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends AppCompatActivity
{

    /**
     * One item in the file system, identified by its absolute path. The name is the text after the
     * last separator, so "/sdcard/MadContacts/a.bak" gives "a.bak". The "..." back entry has no
     * separator, so lastIndexOf returns -1 and the name stays "...".
     */
    private class FileEntry
    {
        String name;
        String path;
        boolean isDirectory;

        FileEntry(String path, boolean isDirectory)
        {
            this.path = path;
            this.isDirectory = isDirectory;
            this.name = path.substring(path.lastIndexOf(File.separator)+1);
        }

        /**
         * Returns the visible children of this directory, sorted by name. If listFiles returns
         * null, it returns an empty list; File does this when the path is not a directory or
         * cannot be read.
         */
        List<FileEntry> listChildren()
        {
            List<FileEntry> entries = new ArrayList<FileEntry>();
            final File directory = new File(path);
            if( directory.listFiles() == null )
                return entries;
            File[] files = directory.listFiles();

            // The sort ignores case, so "apple" comes before "Banana". Folders and files are mixed
            // together, not grouped.
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File file1, File file2)
                {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            });

            for (File file : files) {
                // Skip hidden files and directories.
                if (!file.getName().startsWith(".")) {
                    final FileEntry entry = new FileEntry(file.getAbsolutePath(), file.isDirectory());
                    entries.add(entry);
                }
            }

            return entries;

        }
    }


    /**
     * Shows currentPath above the list. setupViews assigns it, and navigateTo and setPath use it.
     */
    private TextView pathView = null;
    private RecyclerView recyclerView = null;

    // recycler view
    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ItemViewHolder> {

        /**
         * item is reassigned on every bind, so the click listener always acts on the row's current
         * entry. textColor is read from the activity here, so it must be set before the adapter
         * creates any holders.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final View rowView;
            public final ImageView iconView;
            public final TextView nameView;
            public FileEntry item;

            public ItemViewHolder(View view) {
                super(view);
                rowView = view;
                iconView = view.findViewById(R.id.open_file_dialog_item_image_view);
                nameView =  view.findViewById(R.id.open_file_dialog_item_text_view);
                // font colour
                nameView.setTextColor(textColor);
            }
        }

        private List<FileEntry> entries = new ArrayList<FileEntry>();

        /**
         * Lists currentPath. If currentPath is still null, the list stays empty. Every folder
         * except the root "/" gets a leading "..." entry that leads up one level.
         */
        public FileListAdapter() {
            if( currentPath != null ) {
                if( ! currentPath.equals(File.separator) ) // Always show back except the root directory.
                    entries.add(new FileEntry("...", true));
                entries.addAll(new FileEntry(currentPath, true).listChildren());
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.open_file_dialog_item_layout, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            holder.item = entries.get(position);
            // "..." gets the back icon, other folders get the folder icon and files get the file
            // icon.
            holder.iconView.setImageResource((holder.item.name.equals("..."))?backIcon:(holder.item.isDirectory?folderIcon:fileIcon));
            holder.nameView.setText(holder.item.name);
            // backgound colour (selected or normal color)
            if (selectedEntry != null && selectedEntry.path == holder.item.path && !selectionLocked) {
                        // selected entry color
                holder.rowView.setBackgroundColor(0xaabbbbbb);
            }
            else {
                // Colour for alternate rows
                holder.rowView.setBackgroundColor(rowColors[position%2]);
            }
            // The "..." entry counts as a folder, so clicking it goes through navigateTo, which
            // then moves up one level.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view)
                {
                    if( holder.item.isDirectory )
                    {
                        // Opening a folder drops any file selection. After that, Go is enabled
                        // only while selectionLocked is true.
                        selectedEntry = null;
                        navigateTo(holder.item.name);
                        goButton.setEnabled(selectionLocked);
                        goButton.setAlpha(selectionLocked ? 1f : 0.4f);
                    }
                    else{
                        // Clicking the selected file again clears the selection; clicking a
                        // different file makes it the selection. refreshEntries then rebinds every
                        // row so the highlight moves.
                        if( (selectedEntry != null) && holder.item.path == selectedEntry.path ) {
                            // unselect the file if currently selected
                            goButton.setEnabled(false);
                            goButton.setAlpha(0.4f);
                            selectedEntry = null;
                        }
                        else {
                            goButton.setEnabled(true);
                            goButton.setAlpha(1);
                            selectedEntry = holder.item;
                        }
                        refreshEntries();
                    }
                }
            });
        }

        /**
         * Going up removes the last path segment: "/sdcard/MadContacts" becomes "/sdcard". When
         * the only separator is at index 0, the path becomes the root instead, so "/sdcard"
         * becomes "/". Going down appends the name: "/sdcard" plus "Download" gives
         * "/sdcard/Download".
         */
        private void navigateTo(final String name)
        {
            if( name.equals("...") )
            {
                if( currentPath.lastIndexOf(File.separator) == 0 ) // keep separator
                    currentPath = File.separator;
                else
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
            }
            else
                currentPath += File.separator + name;

            // The list is cleared before the new folder's entries are added, so the old listing
            // does not stay on screen.
            entries.clear();

            // update the full path string
            pathView.setText(currentPath);

            if( !currentPath.equals(File.separator) ) // Always show back except the root directory.
                entries.add(new FileEntry("...", true));
            entries.addAll(new FileEntry(currentPath, true).listChildren());
            adapter.refreshEntries();
        }

        private void refreshEntries()
        {
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    /**
     * Absolute path of the folder being shown, with no trailing separator except at the root "/".
     */
    private String currentPath = null;
    /**
     * Background colours for alternating rows, chosen by position % 2. Even rows are fully
     * transparent; odd rows get a faint black tint.
     */
    private final int[] rowColors = {0, 0x10000000};
    private FileListAdapter adapter = null;

    /**
     * When true, no row is highlighted and Go in restore mode returns nothing. Opening a folder
     * then enables Go.
     */
    private boolean selectionLocked = false;
    /**
     * The file picked in the list, or null when nothing is picked. Both the restore result and the
     * overwrite target come from it.
     */
    private FileEntry selectedEntry;
    private int widgetId;
    private boolean saveMode;
    private SharedPreferences prefs;
    private int textColor;
    private int borderColor;
    private Button goButton;
    private int folderIcon = R.drawable.folder;
    private int fileIcon = R.drawable.file;
    private int backIcon = R.drawable.backspace;
    private Float density;

    @SuppressLint({"ResourceAsColor", "InlinedApi"})
    private void setupViews()
    {

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dialog size
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        density = getResources().getDisplayMetrics().density;
        // Sets the window to 90% of the screen, capped at 500dp wide and 1000dp high. For example,
        // with density 2 and a screen 1080px wide, the width is min(1000, 972) = 972px.
        int width = (int) Math.round(Math.min(500*density, displaymetrics.widthPixels*0.9));
        int height = (int) Math.round(Math.min(1000*density, displaymetrics.heightPixels*0.9));
        params.width = width;
        params.height = height;
        params.dimAmount = 0.4f;
        getWindow().setAttributes(params);

		// custom background gradient for the dialog
        //===============================================================================================
        // Get the background colour and transparency
        int bgColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
        // The stored transparency is a percentage. Opacity is (100 - t) × 255 / 100, so t = 20
        // gives 80 and then alpha 204, and the default 0 gives 255.
        double trans = (100- prefs.getInt("bgndTransCScreen", 0));
        int alpha = (int) Math.round(trans*((double) 255/100));
        int [] colors = buildGradientColors(bgColor, alpha);
        // Get the border colour
        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
        // Build the GradientDrawables to use for the dialog background
        GradientDrawable backgroundDrawable = new GradientDrawable( Orientation.LEFT_RIGHT, colors );
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setCornerRadius(5*density);
        backgroundDrawable.setStroke( Math.round(1*density), borderColor );
        // The shadow uses the same 5dp corner radius as the background, so their outlines match.
        RoundRectShape rr = new RoundRectShape(new float[] {5*density, 5*density, 5*density, 5*density, 5*density, 5*density, 5*density, 5*density}, null, null);
        ShapeDrawable shadowDrawable = new ShapeDrawable(rr);
        shadowDrawable.getPaint().setColor(0x60000000);
        Drawable[] layers = new Drawable[2];
        layers[0] = shadowDrawable;
        layers[1] = backgroundDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The shadow is shifted 1dp right and down, and the background is pulled in 3dp from the
        // right and 4dp from the bottom. This leaves the shadow visible along the right and bottom
        // edges.
        layerDrawable.setLayerInset(0, Math.round(1*density), Math.round(1*density), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3*density), Math.round(4*density));
		// Set the dialog background
        findViewById(R.id.layoutMain).setBackgroundDrawable(layerDrawable);

        // font colour
        textColor = prefs.getInt( "textColorCScreen", 0xffffffff );
        // Title
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setTextColor(textColor);
        // Path
        pathView = findViewById(R.id.tvPath);
        pathView.setTextColor(textColor);
        pathView.setText(currentPath);
        // Recycler view
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter is created after textColor is read, because the row holders colour their
        // text with it.
        adapter = new FileListAdapter();
        recyclerView.setAdapter(adapter);
        // Go button
        goButton = findViewById(R.id.btnGo);
        goButton.setTextColor(textColor);
        // Go starts disabled and dimmed. It becomes active only when a row click selects a file.
        goButton.setEnabled(false);
        goButton.setAlpha(0.4f);

        // In save mode the Add button appears, and Go overwrites the selected file instead of
        // restoring from it.
        if( saveMode ) {
            // Save file
            tvTitle.setText(getResources().getString(R.string.save_to_file));
            // show "Add..." button
            findViewById(R.id.addBtn).setVisibility(View.VISIBLE);
            // button text
            goButton.setText(getResources().getString(R.string.overwrite_file));
        }
        else {
            tvTitle.setText(getResources().getString(R.string.restore_from_file));
            goButton.setText(getResources().getString(R.string.restore_file));
        }

    }

    /**
     * Opens a dialog for naming a new backup. The file is written by that dialog's tvBackup
     * handler, in the current folder.
     */
    public void onClickAdd(View view){
        // alert dialog to name file
        showActionDialog(getResources().getString(R.string.bak_choose_name), "new");
    }

    /**
     * Clears the selection and closes with RESULT_CANCELED, with no data attached.
     */
    public void onClickCancel(View view){
        // not selected
        selectedEntry = null;
        setResult(Activity.RESULT_CANCELED);
        this.finish();

    }

    /**
     * In save mode Go first asks for confirmation before overwriting. In restore mode it returns
     * the selected path in the "filePath" extra with RESULT_OK, and does nothing when no file is
     * selected.
     */
    public void onClickGo(View view) {
        if (saveMode) {
            showActionDialog(getResources().getString(R.string.overwrite_question), "overwrite");
        }
        else {
            if (!selectionLocked && (selectedEntry != null)) {
                final Intent intent = new Intent();
                final String absolutePath = selectedEntry.path;

                intent.putExtra("filePath", absolutePath);
                setResult(Activity.RESULT_OK, intent);
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The launching intent must carry extras, because getExtras is used without a null check.
        // widgetId falls back to -1 and saveMode to false.
        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("widgetId", -1);
        saveMode = extras.getBoolean("saveMode");
        prefs = getSharedPreferences( "com.syvovo.madcontacts.preferences"+widgetId, MODE_PRIVATE );
        // Apply the light theme when the background is not dark
        if (!prefs.getBoolean("bgndIsDark", true))
            super.setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; once content has been added, it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // removes title
        final View content = findViewById(android.R.id.content);
        if( content != null ) {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(400);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(animation);
            content.setAnimation(set);
        }
        // Create the backup directory (if it does not exist)
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MadContacts");
        // mkdirs does nothing if the folder already exists, and its result is ignored.
        folder.mkdirs();
        // Set the starting file path
        setPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MadContacts");
        // The layout must be set before setupViews, which looks up its views with findViewById.
        setContentView(R.layout.open_file_dialog);
        setupViews();
    }

    /**
     * Each save builds a new PrefsSerializer through this method. A subclass could override it to
     * supply a different serializer.
     */
    protected PrefsSerializer createCodec()
    {
        return new PrefsSerializer();
    }

    /**
     * Returns three colours for a left-to-right gradient: the outer colours are offset in HSV
     * value, and the middle one is the input colour. The perceived-luminance test picks the
     * offsets. The default 0xFF034173 has R=3, G=65, B=115, which gives sqrt(9×0.241 + 4225×0.691
     * + 13225×0.068) ≈ 61. That is at least 35, so the left side gets lighter by 0.025 and the
     * right side darker by 0.05. Darker inputs get two slightly darker ends instead.
     */
    private int[] buildGradientColors(int color, int trans){
        int alpha = Color.alpha(color);
        float hsv[] = new float[3];
        // convert to hsv.  [0]=hue, [1]=saturation, [2]=value
        Color.colorToHSV(color, hsv);
        // convert to rgb
        int rgb[] = new int[3];
        rgb[0] = Color.red(color);
        rgb[1] = Color.green(color);
        rgb[2] = Color.blue(color);
        // determine luminance of each component
        int [] lum = new int [3];
        // int colors
        int c1, c2, c3;
        // calculate perceived luminance
        lum[0] = (int) Math.sqrt( rgb[0]*rgb[0]*0.241 + rgb[1]*rgb[1]*0.691 + rgb[2]*rgb[2]*0.068 );
        // So long as the mid color isnt too dark, we can use V offsetting to darken and lighten the outer colors
        if( lum[0] >= 35 ) {
            // get current value
            float v = hsv[2];
            // reduce V by 0.05
            hsv[2] -= (0.05);
            c1 = Color.HSVToColor( alpha, hsv );
            // increase V by 0.025
            hsv[2] = v;
            hsv[2] +=(0.025);
            c3 = Color.HSVToColor( alpha, hsv );
        }
        else {
            // mid color is too dark, so will instead offset the value by smaller amounts.
            // get current value
            float v = hsv[2];
            // reduce V by 0.0075
            hsv[2] -=(0.0075);
            c1 = Color.HSVToColor( alpha, hsv );
            hsv[2] = v;
            // reduce V by 0.0125
            hsv[2] -=(0.0125);
            c3 = Color.HSVToColor( alpha, hsv );
        }
        c2 = color;
        // Apply the transparency to the RGB values in a 3 element int array
        int [] retColors = new int[3];
        // Each colour's own alpha is masked off and replaced with trans. For example, trans 204
        // puts 0xCC into the top byte.
        retColors[0]= (trans<<24) | (c3 & 0x00FFFFFF);
        retColors[1]= (trans<<24) | (c2 & 0x00FFFFFF);
        retColors[2]= (trans<<24) | (c1 & 0x00FFFFFF);
        return retColors;
    }

    /**
     * "new" inflates a layout with a name field and "overwrite" inflates a yes/no layout. Each
     * button handler is attached only if that button exists in the inflated layout.
     */
    @SuppressLint({"ResourceAsColor", "InlinedApi"})
    private void showActionDialog(String message, String action)
    {
        View dView = null;
        // Inflate alert dialog and create builder
        if( action.equals("new") ) {
            dView = LayoutInflater.from(this).inflate(R.layout.alertdiagedittext, ((ViewGroup) findViewById(R.id.layoutMain)), false);
        }
        else if( action.equals("overwrite") ) {
            dView = LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, ((ViewGroup) findViewById(R.id.layoutMain)), false);
        }

        AlertDialog.Builder builder;
        if (prefs.getBoolean("bgndIsDark", true)) {
            builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
        } else {
            builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
        }
        builder.setView(dView);
        AlertDialog alert = builder.create();
        // Display the dialog
        alert.show();
        // Set the transparency.  Note that this must occur AFTER the dialog has been built and shown
        WindowManager.LayoutParams params = alert.getWindow().getAttributes();
        params.dimAmount = 0.8f;
        alert.getWindow().setAttributes(params);

        // transparent background for container
        dView.findViewById(R.id.layoutAD).setBackgroundDrawable( Preferences.backgroundDrawable );

        // Lines
        dView.findViewById(R.id.adline1).setBackgroundColor(borderColor);
        dView.findViewById(R.id.adline2).setBackgroundColor(borderColor);
        // The third divider exists in only some of the layouts, hence the null check.
        if (dView.findViewById(R.id.adline3) != null){
            dView.findViewById(R.id.adline3).setBackgroundColor(borderColor);
        }

        TextView tvMessage = dView.findViewById(R.id.tvMessage);
        tvMessage.setTextColor(textColor);
        tvMessage.setText(message);

        final EditText etBackupName = dView.findViewById(R.id.etBackupName);
        if (etBackupName != null) {
            etBackupName.setTextColor(textColor);
        }

        TextView tvCancel = dView.findViewById(R.id.tvCancel);
        if( tvCancel != null ) {
            tvCancel.setTextColor(textColor);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            }

        TextView tvBackup = dView.findViewById(R.id.tvBackup);
        if( tvBackup != null ) {
            tvBackup.setTextColor(textColor);
            tvBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name does nothing and leaves the naming dialog open.
                    if (!etBackupName.getText().toString().equals("")) {
                        // get the preferences for this widget (with its layout settings)
                        SharedPreferences prefsInput = getSharedPreferences("com.syvovo.madcontacts.preferences" + PrefsBackup.widgetId, MODE_PRIVATE);
                        // header info
                        String[] arrayLayoutOptions = {"4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5"};
                        // The header is "layout,date,name", where the layout label is taken from
                        // the stored layoutSize index; for example, 1 gives "4x2". The preferences
                        // are read for PrefsBackup.widgetId, not for this activity's widgetId.
                        String headerInfo = arrayLayoutOptions[prefsInput.getInt("layoutSize", 0)] + "," + PrefsBackup.currentDateString() + "," + etBackupName.getText().toString();
                        try {
                            byte[] outputArray = createCodec().serialize(prefsInput, headerInfo);
                            // The file is created in the folder being shown, named exactly as
                            // typed.
                            File bakFile = new File(currentPath + "/" + etBackupName.getText().toString());
                            writeFile(bakFile, outputArray);
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_created) + " " + currentPath + "/" + etBackupName.getText().toString(), Toast.LENGTH_LONG).show();
                            finish();
                        } catch (IOException e) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(e);
                            alert.dismiss();
                        }

                    }
                }
            });
        }

        // Overwrites the selected file in place, using its file name as the backup name in the
        // header. This relies on selectedEntry having been set by a file-row click.
        TextView tvYes = dView.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setTextColor(textColor);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get the preferences for this widget (with its layout settings)
                    SharedPreferences prefsInput = getSharedPreferences("com.syvovo.madcontacts.preferences" + PrefsBackup.widgetId, MODE_PRIVATE);
                    // header info
                    String[] arrayLayoutOptions = {"4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5"};
                    String headerInfo = arrayLayoutOptions[prefsInput.getInt("layoutSize", 0)] + "," + PrefsBackup.currentDateString() + "," + selectedEntry.name;
                    try{
                        byte[] outputArray = createCodec().serialize(prefsInput, headerInfo);
                        File bakFile = new File(selectedEntry.path);
                        writeFile(bakFile, outputArray);
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_created) + " "+ selectedEntry.path, Toast.LENGTH_LONG).show();
                        finish();
                    } catch (IOException e) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                        alert.dismiss();
                    }
                }
            });
        }

        // Closes only the confirmation dialog; the file browser stays open with the same
        // selection.
        TextView tvNo = dView.findViewById(R.id.tvNo);
        if ( tvNo != null ) {
            tvNo.setTextColor(textColor);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * The write and its flush happen while holding the lock on WidgetProvider4x1.backupFileLock,
     * shared with code that synchronizes on the same object. FileOutputStream truncates an
     * existing file. Open, write and flush failures reach the caller; errors from close in
     * finally are ignored.
     */
    private void writeFile(File file, byte[] array) throws IOException
    {
        OutputStream output = null;
        try {
            synchronized (WidgetProvider4x1.backupFileLock) {
                // Overwrites the file if it already exists
                output = new BufferedOutputStream(new FileOutputStream(file));
                output.write(array);
                output.flush();
            }
        } finally {
            // The close happens after the synchronized block has exited, so it runs outside
            // backupFileLock.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns this so calls can be chained. Once the adapter exists, this updates the path label
     * and appends the back entry and the new folder's listing to the adapter's entries before
     * refreshing.
     */
    public OpenFileDialog setPath(final String path)
    {
        currentPath = path;
        if( adapter != null ) { // Only once the adapter has been constructed.
            pathView.setText(path);
            if (!currentPath.equals(File.separator)) // Always show back except the root directory.
                adapter.entries.add(new FileEntry("...", true));
            adapter.entries.addAll(new FileEntry(currentPath, true).listChildren());
            adapter.refreshEntries();
        }
        return this;
    }

}
