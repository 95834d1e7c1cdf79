/*
 * Tests the info screen as the launcher's Info button opens it. It covers the version label and
 * the intent each row starts, the fallbacks when nothing handles the store links or mail, and what
 * happens when the invite screen returns a result.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class InfoTest extends AppTest {

    /** Info as IconApp's Info button opens it. */
    private Info open() {
        // Info is reached through the how-to's button, so it receives the intent that button
        // builds.
        IconApp howTo = start(IconApp.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        IconAppTest.withText(howTo, R.string.info).performClick();
        return start(Info.class, nextStarted());
    }

    @Test
    public void showsTheVersionAndOpensRateMoreQuestionsFacebookAndInvite() {
        Info info = open();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.tvVersion)).getText().toString());

        info.findViewById(R.id.flRate).performClick();
        assertEquals("market://details?id=com.syvovo.madcontacts", nextStarted().getDataString());
        info.findViewById(R.id.flMore).performClick();
        assertEquals("market://developer?id=Example_Developer", nextStarted().getDataString());
        info.findViewById(R.id.flQuestions).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        info.findViewById(R.id.flFacebook).performClick();
        assertEquals("https://www.facebook.com/exampledeveloper", nextStarted().getDataString());
        info.findViewById(R.id.flInvite).performClick();
        // The invite is started for a result with request code 101. The last test feeds results
        // back through this same intent.
        IntentForResult invite = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        assertEquals(101, invite.requestCode);
    }

    @Test
    public void withoutStoreOrMailAppTheWebPagesOpenAndTheQuestionsSayWhy() {
        Intent rateWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontacts"));
        Intent moreWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example_Developer"));
        // Only the web addresses get a handling activity. With checkActivities on, Robolectric
        // throws when an intent has no handler, so the store intents cannot start and Info must
        // fall back to these pages.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(rateWeb, browser());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(moreWeb, browser());
        Info info = open();
        // This is turned on only after open(), so opening Info itself is not subject to the check.
        shadowOf(app).checkActivities(true);

        info.findViewById(R.id.flRate).performClick();
        assertEquals(rateWeb.getData(), nextStarted().getData());
        info.findViewById(R.id.flMore).performClick();
        assertEquals(moreWeb.getData(), nextStarted().getData());
        info.findViewById(R.id.flQuestions).performClick();
        // The mail intent has no handler either, so Info shows a toast instead of starting
        // anything.
        assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A bare resolve entry naming a made-up activity is enough for the package manager to report a
     * web intent as handled.
     */
    private static ResolveInfo browser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        return browser;
    }

    @Test
    public void anInviteResultIsCountedOrReportsFailure() {
        Info info = open();
        info.findViewById(R.id.flInvite).performClick();
        Intent invite = shadowOf(info).getNextStartedActivityForResult().intent;

        // An OK result carrying two invitation ids. The test only checks that the analytics object
        // exists afterwards.
        Intent sent = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[] {"a", "b"});
        shadowOf(info).receiveResult(invite, Activity.RESULT_OK, sent);
        assertNotNull(WidgetProvider4x1.analytics);

        // A cancelled result with no data must show the failure toast.
        shadowOf(info).receiveResult(invite, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.invite_send_failed), ShadowToast.getTextOfLatestToast());
    }
}
