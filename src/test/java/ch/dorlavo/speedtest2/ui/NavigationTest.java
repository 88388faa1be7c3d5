/*
 * Launches the main screen as phone or tablet and drives its navigation. Drawer rows and menu
 * items are clicked, and each outcome is read either from the started intents or from the HTML
 * loaded into the web dialog that opens. webDialog scans the top-level fragments and then their
 * children, webDialogHtml reads one dialog and closes it, and dismissWebDialogs clears those shown
 * at start-up so later lookups find only the dialog under test. The third test runs against a
 * ReferenceServer and checks that the changelog appears only on the first launch of a version and
 * that an old stored update time starts a server-list refresh.
 */
package ch.dorlavo.speedtest2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBContract;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;
import ch.dorlavo.stub.server.ReferenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 5: the phone drawer's and the tablet menu's items. Job 6: the changelog once per version and
 * the static-data (server list) update when the last one is old.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BaseMainActivity launch() throws Exception {
        return (BaseMainActivity) UiTestSupport.start();
    }

    @Test
    public void drawerItemsOpenSettingsResultsFeedbackChangelogAndAbout() throws Exception {
        PhoneMainActivity phone = (PhoneMainActivity) launch();
        // Dialogs shown at start-up, such as a first launch's changelog, are cleared so that
        // webDialogHtml later reads the dialog each click opens.
        dismissWebDialogs(phone);
        ListView drawer = phone.findViewById(R.id.drawer_list);

        // Positions 1 to 5 are passed with equal ids and no row view; position 0 is not clicked.
        drawer.performItemClick(null, 1, 1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, 2, 2);
        assertEquals(app.getString(R.string.feedbackUrl, PreferenceHelper.getUserId(app)),
                shadowOf(app).getNextStartedActivity().getDataString());
        drawer.performItemClick(null, 3, 3);
        // The feedback mail arrives as a chooser whose EXTRA_INTENT holds the ACTION_SEND intent
        // checked below.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject allows a negative user id and expects version 1.0.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Android Speedtest Feedback \\(UserID:-?\\d+ Version:1\\.0\\)"));
        drawer.performItemClick(null, 4, 4);
        assertEquals(app.getString(R.string.html_changelog), webDialogHtml(phone));
        drawer.performItemClick(null, 5, 5);
        assertEquals(app.getString(R.string.about), webDialogHtml(phone));

        shadowOf(phone).clickMenuItem(R.id.menu_help);
        assertEquals(app.getString(R.string.help_measurement), webDialogHtml(phone));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletMenuOpensSettingsPanelHelpAboutLicencesAndFeedback() throws Exception {
        TabletMainActivity tablet = (TabletMainActivity) launch();
        dismissWebDialogs(tablet);

        shadowOf(tablet).clickMenuItem(R.id.menu_settings);
        // Advances the looper clock by 300 ms, so work scheduled within that time runs before the
        // panel's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.container_layout_settings).getVisibility());

        shadowOf(tablet).clickMenuItem(R.id.menu_help);
        assertEquals(app.getString(R.string.help_tablet), webDialogHtml(tablet));
        shadowOf(tablet).clickMenuItem(R.id.menu_about);
        assertEquals(app.getString(R.string.about), webDialogHtml(tablet));
        shadowOf(tablet).clickMenuItem(R.id.menu_licenses);
        assertEquals(app.getString(R.string.licenseDialog_html), webDialogHtml(tablet));
        shadowOf(tablet).clickMenuItem(R.id.menu_sendfeedback);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(tablet).clickMenuItem(R.id.menu_visitresults);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void changelogOncePerVersionAndServerListUpdatedWhenOld() throws Exception {
        try (ReferenceServer server = new ReferenceServer(80, 8008).start()) {
            // 20 × 24 × 3600 × 1000 = 1,728,000,000 ms, i.e. 20 days before now.
            long old = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
            PreferenceHelper.setServerListLastUpdate(app, old);
            BaseMainActivity first = launch();
            assertEquals(app.getString(R.string.html_changelog), webDialogHtml(first));
            // Up to 400 rounds of 50 ms, about 20 seconds, until the stored update time differs
            // from old.
            for (int i = 0; i < 400 && PreferenceHelper.getServerListLastUpdate(app) == old; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            try (Cursor servers = app.getContentResolver().query(SpeedTestDBContract.ServerTable.contentUri,
                    null, null, null, null)) {
                // The refresh must have filled the server table, read back through the content
                // resolver.
                assertTrue(servers.getCount() > 0);
            }
            long fresh = PreferenceHelper.getServerListLastUpdate(app);
            assertTrue(fresh > old);

            BaseMainActivity second = launch();
            // A second launch of the same version shows no web dialog, so the changelog is not
            // repeated.
            assertNull(webDialog(second));
            // After 1.5 seconds and an idle, the unchanged time shows that no second refresh
            // started, since fresh is recent.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fresh, PreferenceHelper.getServerListLastUpdate(app));
        }
    }

    private static GenericWebDialogFragment webDialog(FragmentActivity activity) {
        // Idles first so that pending dialog transactions are committed or removed before the
        // scan.
        shadowOf(Looper.getMainLooper()).idle();
        GenericWebDialogFragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GenericWebDialogFragment && f.isAdded()) {
                last = (GenericWebDialogFragment) f;
            }
        }
        // Child fragments are scanned after the top-level ones, so a dialog hosted by a page wins
        // over one hosted by the activity.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                if (f instanceof GenericWebDialogFragment && f.isAdded()) {
                    last = (GenericWebDialogFragment) f;
                }
            }
        }
        // Null when no added web dialog exists.
        return last;
    }

    /** The HTML of the web dialog shown last; the dialog is closed with its OK button. */
    private static String webDialogHtml(FragmentActivity activity) {
        GenericWebDialogFragment dialog = webDialog(activity);
        // Reads the data of the last loadDataWithBaseURL call on the dialog's WebView; a null
        // dialog fails here.
        String html = shadowOf(dialog.webView).getLastLoadDataWithBaseURL().data;
        dialog.getView().findViewById(R.id.buttonOk).performClick();
        // Idles after OK so the closed dialog is gone before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return html;
    }

    private static void dismissWebDialogs(FragmentActivity activity) {
        // Each webDialog call idles first, so a dismissed dialog has left before the next check,
        // and the loop ends once none is added.
        for (GenericWebDialogFragment d = webDialog(activity); d != null; d = webDialog(activity)) {
            d.dismiss();
        }
    }
}
