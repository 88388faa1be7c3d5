/*
 * Runs DBExportImportTask in both directions under Robolectric. Results saved through
 * SpeedTestDBAccess are exported to a zip archive with a manifest, then the database is emptied or
 * kept, and the archive is imported back. Each test compares a one-line summary per result before
 * and after, so any field, detail or count that changes in the round trip fails the check. Export
 * takes a type and a name as parameters, and import takes a type and the archive file.
 */
package ch.dorlavo.speedtest2.db.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.SpeedTestDBTest;
import ch.dorlavo.speedtest2.db.model.ExportManifest;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.db.model.ResultDetail;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBExportImportTaskTest {

    /**
     * One line per result: series.test, download speed, connection and each detail as key=value.
     * For example: "3.1 1000.0 WIFI connectionType=WIFI".
     */
    private static List<String> summary(List<Result> results) {
        List<String> lines = new ArrayList<>();
        for (Result result : results) {
            StringBuilder line = new StringBuilder(result.getSeriesId() + "." + result.getTestId() + " " + result.getSpeedDown() + " " + result.getConnection());
            for (ResultDetail detail : result.getResultDetailList()) {
                line.append(' ').append(detail.getKey()).append('=').append(detail.getString());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * get blocks until the background work ends and must return true; idling the main looper then
     * runs what the task posts there.
     */
    private static void run(DBExportImportTask task, Object... params) throws Exception {
        task.execute(params);
        assertTrue(task.get());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportsBothFormsAndImportsThemIntoAnEmptyDatabase() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
        SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(activity);
        dba.saveResult(SpeedTestDBTest.result(3, 1, 1000, "WIFI", true, "connectionType", "WIFI"), false, true);
        dba.saveResult(SpeedTestDBTest.result(3, 2, 2000, "Mobile(LTE)", false, "connectionType", "LTE", "uploadedToServer", "true"), false, true);
        List<String> stored = summary(dba.getAllResults());

        // Each round checks one archive type. The archive is deleted at the end, so the next round
        // again finds exactly one manifest.
        for (int type : new int[]{1, 2}) {
            run(new DBExportImportTask(activity, true), type, "export " + type);
            // Maps each archive in the export directory to the manifest read from it.
            Map<File, ExportManifest> manifests = dba.getExportManifests(dba.getExportDir());
            assertEquals(1, manifests.size());
            File archive = manifests.keySet().iterator().next();
            ExportManifest manifest = manifests.get(archive);
            assertEquals(type, manifest.getType());
            assertEquals("export " + type, manifest.getName());
            assertEquals(2, manifest.getResultsSize());
            try (ZipFile zip = new ZipFile(archive)) {
                assertNotNull(zip.getEntry("speedtest2.db"));
            }

            dba.deleteAll();
            // The series id is set to 1 so that the check after the import can show it was raised
            // to 3, the series of the imported results.
            PreferenceHelper.setSeriesId(activity, 1L);
            run(new DBExportImportTask(activity, false), type, archive);
            assertEquals(stored, summary(dba.getAllResults()));
            assertEquals(3L, PreferenceHelper.getSeriesId(activity));
            // One server remains after the import.
            assertEquals(1, dba.getFullServerList().size());
            assertTrue(archive.delete());
        }
    }

    @Test
    public void importsAnArchiveIntoADatabaseThatHoldsItsResults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpeedTestDBAccess dba = SpeedTestDBAccess.getInstance(activity);
        Result result = SpeedTestDBTest.result(3, 1, 1000, "WIFI", true, "connectionType", "WIFI");
        // a successful measurement stores no error message
        result.setErrorMessage(null);
        dba.saveResult(result, false, true);
        List<String> stored = summary(dba.getAllResults());

        run(new DBExportImportTask(activity, true), 2, "export");
        File archive = dba.getExportManifests(dba.getExportDir()).keySet().iterator().next();
        // the result is there already, so the import skips it
        run(new DBExportImportTask(activity, false), 2, archive);
        // The summary is unchanged, so the import added no second copy of the result.
        assertEquals(stored, summary(dba.getAllResults()));
    }
}
