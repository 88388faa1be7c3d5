/*
 * One Robolectric test that stores a result, exports it as XML from the advanced settings page,
 * clears the database through a confirmation dialog, imports the exported file and checks the
 * restored row. The order matters. The wait after the export also requires the import button to
 * become enabled. The import is meaningful only after the clear has emptied the result list.
 */
package ch.dorlavo.speedtest2.ui;

import static ch.dorlavo.speedtest2.ui.UiTestSupport.confirm;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.dialog;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.find;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.openSettings;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.start;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.storeResult;
import static ch.dorlavo.speedtest2.ui.UiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest.data.TestDetails;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the export dialog writes the results to a file, and the import dialog reads them back. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test reads through this access object to check what the dialogs wrote.
     */
    private final SpeedTestDBAccess db = SpeedTestDBAccess.getInstance(app);

    @Test
    public void exportsTheResultsToAFileAndImportsThemBack() {
        storeResult(app, 3, 7, 1_700_000_000_000L, "LTE", 46.95, 7.44, false, "Bern");
        SettingsActivity settings = openSettings((PhoneMainActivity) start());
        settings.viewPager.setCurrentItem(2);
        AdvancedSettingsFragment advanced = (AdvancedSettingsFragment) settings.sectionsPagerAdapter.getFragments().get(2);
        waitUntil(() -> advanced.getView() != null);
        View page = advanced.getView();

        // One stored result is enough to export.
        assertTrue(page.findViewById(R.id.settings_exportdb).isEnabled());
        page.findViewById(R.id.settings_exportdb).performClick();
        View export = dialog(settings, ExportDialogFragment.class);
        ((RadioGroup) export.findViewById(R.id.radioGroup)).check(R.id.radio_xml);
        ((EditText) export.findViewById(R.id.editText)).setText("backup");
        export.findViewById(R.id.buttonOk).performClick();
        // getExportManifests returns non-null once the export directory holds an export.
        waitUntil(() -> db.getExportManifests(db.getExportDir()) != null && page.findViewById(R.id.settings_importdb).isEnabled());

        page.findViewById(R.id.settings_cleardb).performClick();
        // confirm presses the positive button of the clear-database confirmation.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> db.getFullResultList().isEmpty());

        page.findViewById(R.id.settings_importdb).performClick();
        View imports = dialog(settings, ImportDialogFragment.class);
        ListView files = imports.findViewById(android.R.id.list);
        // The only file listed is the export made above.
        assertEquals(1, files.getCount());
        // OK waits for a pick.
        assertFalse(imports.findViewById(R.id.buttonOk).isEnabled());
        shadowOf(files).performItemClick(0);
        imports.findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> db.getFullResultList().size() == 1);
        // The cast picks the String[] overload; with null arguments the first returned row is the
        // imported result.
        List<TestDetails> details = db.queryTestDetails(null, (String[]) null, null);
        assertEquals("LTE", details.get(0).getString("connectionType"));
        assertEquals(7L, details.get(0).getLong("testTestId"));
    }
}
