/*
 * Tests the launcher screen: the how-to page, its never-show-again box, the deep link straight to
 * the contacts, and an uninstall row that appears only when a second package is installed. Views
 * are found by their visible text, so the tests follow what a user would tap.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class IconAppTest extends AppTest {

    /** The view of a screen that shows the given text, as the user finds it. */
    static View withText(Activity screen, int text) {
        // Searches from the decor view, so a match anywhere in the window is found.
        return withText(screen.getWindow().getDecorView(), screen.getString(text));
    }

    private static View withText(View view, String text) {
        // Depth-first search in child order. A TextView, or a subclass such as Button, matches
        // only on exactly equal text. The first match wins, and null means no view shows the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    Intent launcher() {
        // The package manager's launch intent for this app, the same intent a home screen would
        // send.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherShowsTheHowToUntilItIsNeverToBeShownAgain() {
        IconApp howTo = start(IconApp.class, launcher());
        assertFalse(howTo.isFinishing());
        // Ticking the box before leaving through show all contacts stores the choice. The next
        // launch skips the how-to, starts the contacts browser with -1 for both widget id and
        // contact position, and finishes.
        howTo.findViewById(R.id.cbNeverShowAgain).performClick();
        withText(howTo, R.string.show_all_contacts).performClick();
        assertEquals(MoreContacts.class.getName(), nextStarted().getComponent().getClassName());

        IconApp next = start(IconApp.class, launcher());
        Intent browser = nextStarted();
        assertEquals(MoreContacts.class.getName(), browser.getComponent().getClassName());
        assertEquals(-1, browser.getIntExtra("widgetId", 0));
        assertEquals(-1, browser.getIntExtra("contactPos", 0));
        assertTrue(next.isFinishing());
    }

    @Test
    public void moreContactsUriGoesStraightToTheContacts() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("madcontacts://com.syvovo.madcontacts/morecontacts"));
        // The class is resolved from the manifest's filter for this URI, so the test fails if no
        // activity claims the link.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        IconApp iconApp = start(IconApp.class, view);
        assertEquals(MoreContacts.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(iconApp.isFinishing());
    }

    @Test
    public void uninstallRowShowsOnlyWithTheFreeVersion() {
        // Without the second package, no view shows the uninstall text.
        assertNull(withText(start(IconApp.class, launcher()), R.string.uninstall));

        PackageInfo free = new PackageInfo();
        free.packageName = "com.syvovo.madcontactsads";
        shadowOf(app.getPackageManager()).installPackage(free);
        IconApp howTo = start(IconApp.class, launcher());
        // The row starts ACTION_DELETE for that package and closes the how-to.
        withText(howTo, R.string.uninstall).performClick();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.syvovo.madcontactsads", uninstall.getDataString());
        assertTrue(howTo.isFinishing());
    }
}
