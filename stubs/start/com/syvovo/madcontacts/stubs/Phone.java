package com.syvovo.madcontacts.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.syvovo.madcontacts.R;
import com.syvovo.madcontacts.WidgetProvider4x2;
import com.syvovo.madcontacts.WidgetProvider4x4;
import com.syvovo.madcontacts.WidgetService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, the way a phone would. It loads the contacts of
 * stubs/contacts/contacts.json into the contacts stand-in, grants READ_CONTACTS, opens the
 * launcher activity, places a 4x2 widget (its configure activity set to all contacts and a fixed
 * layout) and a scrollable 4x4 widget, and writes pictures of the launcher screen and of both
 * widgets into target/phone. It plays the phone's part only; all that shows comes from the app.
 * Run: mvn test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        loadContacts(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = open(launcher);
        picture(home.getWindow().getDecorView(), "launcher");

        // A 4x2 widget showing all contacts in the fixed layout of five
        int fixed = placeWidget(app, WidgetProvider4x2.class);
        Activity settings = open(configureIntent(app, fixed));
        chooseAllContacts(settings);
        settings.findViewById(R.id.btnWidgetLayout).performClick();
        Intent layoutIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity layout = open(layoutIntent);
        AdapterView<?> grid = layout.findViewById(R.id.gridContactsLayoutID);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        layout.findViewById(R.id.btnConfirm).performClick();
        shadowOf(settings).receiveResult(layoutIntent, shadowOf(layout).getResultCode(), null);
        settings.findViewById(R.id.btnConfirm).performClick();
        idle();
        picture(widget(fixed, 4, 2), "widget4x2");

        // A scrollable 4x4 widget of all contacts
        int scrollable = placeWidget(app, WidgetProvider4x4.class);
        settings = open(configureIntent(app, scrollable));
        chooseAllContacts(settings);
        settings.findViewById(R.id.btnConfirm).performClick();
        idle();
        View list = widget(scrollable, 4, 4);
        fillList(list, scrollable);
        picture(list, "widget4x4");
    }

    /** Registers an empty contacts stand-in and inserts the contacts of the data file. */
    public static void loadContacts(Context context) throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        File dir = new File("stubs/contacts");
        JSONArray contacts = new JSONArray(new String(Files.readAllBytes(new File(dir, "contacts.json").toPath()), StandardCharsets.UTF_8));
        Uri base = Uri.parse("content://" + ContactsProvider.AUTHORITY);
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String name = contact.getString("given") + " " + contact.getString("family");
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            values.put("starred", contact.optBoolean("starred") ? 1 : 0);
            long id = Long.parseLong(context.getContentResolver().insert(Uri.withAppendedPath(base, "contacts"), values).getLastPathSegment());
            insertData(context, id, "vnd.android.cursor.item/name", name, contact.getString("given"), contact.getString("family"));
            JSONArray phones = contact.optJSONArray("phones");
            for (int p = 0; phones != null && p < phones.length(); p++) {
                insertData(context, id, "vnd.android.cursor.item/phone_v2", phones.getJSONArray(p).getString(0), phones.getJSONArray(p).getInt(1), null);
            }
            JSONArray emails = contact.optJSONArray("emails");
            for (int e = 0; emails != null && e < emails.length(); e++) {
                insertData(context, id, "vnd.android.cursor.item/email_v2", emails.getJSONArray(e).getString(0), emails.getJSONArray(e).getInt(1), null);
            }
            if (contact.has("address")) insertData(context, id, "vnd.android.cursor.item/postal-address_v2", contact.getString("address"), 1, null);
            if (contact.has("group")) insertData(context, id, "vnd.android.cursor.item/group_membership", groupId(context, contact.getString("group")), null, null);
            if (contact.has("photo")) {
                ContentValues photo = new ContentValues();
                photo.put("contact_id", id);
                photo.put("mimetype", "vnd.android.cursor.item/photo");
                photo.put("data15", Files.readAllBytes(new File(dir, contact.getString("photo")).toPath()));
                context.getContentResolver().insert(Uri.withAppendedPath(base, "data"), photo);
            }
        }
    }

    private static void insertData(Context context, long contactId, String mimetype, Object data1, Object data2, String data3) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimetype);
        if (data1 instanceof Long) values.put("data1", (Long) data1);
        else values.put("data1", (String) data1);
        if (data2 instanceof Integer) values.put("data2", (Integer) data2);
        else values.put("data2", (String) data2);
        values.put("data3", data3);
        context.getContentResolver().insert(Uri.parse("content://" + ContactsProvider.AUTHORITY + "/data"), values);
    }

    private static long groupId(Context context, String title) {
        Uri groups = Uri.parse("content://" + ContactsProvider.AUTHORITY + "/groups");
        try (android.database.Cursor cursor = context.getContentResolver().query(groups, new String[] {"_id"}, "title = ?", new String[] {title}, null)) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        return Long.parseLong(context.getContentResolver().insert(groups, values).getLastPathSegment());
    }

    /** Binds a new widget id to the provider, as a launcher does when a widget is dropped. */
    public static int placeWidget(Context context, Class<? extends AppWidgetProvider> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        ActivityInfo receiver = context.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        // Only minWidth, minHeight, initialLayout and configure are read from the provider's XML
        // into the info, where the system's AppWidgetProviderInfo carries every attribute of that
        // file.
        try (XmlResourceParser xml = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (xml.next() != XmlPullParser.START_TAG) { }
            TypedArray attributes = context.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                    new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure});
            info.minWidth = attributes.getDimensionPixelSize(0, 0);
            info.minHeight = attributes.getDimensionPixelSize(1, 0);
            info.initialLayout = attributes.getResourceId(2, 0);
            info.configure = ComponentName.unflattenFromString(context.getPackageName() + "/" + attributes.getString(3));
            attributes.recycle();
        }
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, info.initialLayout);
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info);
        return id;
    }

    /** The intent with which the launcher starts a new widget's configure activity. */
    public static Intent configureIntent(Context context, int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(activity, intent).setup().visible().get();
        idle();
        return started;
    }

    // Settings, Contacts: the group "All contacts", then OK
    private void chooseAllContacts(Activity settings) throws Exception {
        settings.findViewById(R.id.btnContacts).performClick();
        Activity contacts = open(shadowOf(settings).getNextStartedActivity());
        ((Spinner) contacts.findViewById(R.id.spChooseGroup)).setSelection(1);
        idle();
        contacts.findViewById(R.id.btnConfirm).performClick();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The widget's view on a home screen, in cells of 80 dp
    private View widget(int widgetId, int columns, int rows) throws Exception {
        // The view gets a fixed size of 80 dp cells, e.g. 4 by 2 cells at density 2 gives 640 by
        // 320 pixels, rather than a size taken from a launcher's grid.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        float density = app.getResources().getDisplayMetrics().density;
        Activity home = Robolectric.buildActivity(Activity.class).setup().visible().get();
        home.setContentView(view, new ViewGroup.LayoutParams(Math.round(columns * 80 * density), Math.round(rows * 80 * density)));
        idle();
        return view;
    }

    // The launcher's part for a list widget: it fills the list from the app's RemoteViewsService.
    private void fillList(View widget, int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetService service = Robolectric.buildService(WidgetService.class, intent).create().get();
        final RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        AdapterView<BaseAdapter> list = widget.findViewById(R.id.contactlist);
        // Positions serve as item ids, and each view comes from the factory's getViewAt; the
        // factory's own ids, view type count and loading view are not used.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return position; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) { return factory.getViewAt(position).apply(app, parent); }
        });
        idle();
    }

    private void picture(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        File file = new File("target/phone", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
