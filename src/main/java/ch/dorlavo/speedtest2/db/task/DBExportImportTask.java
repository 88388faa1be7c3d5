/*
 * Runs a database export or import on a background thread while a styled progress dialog is shown.
 * Export either copies the SQLite database file or writes preferences, servers and results as XML,
 * then zips that file with an XML manifest into a timestamped archive in the export directory.
 * Import extracts the manifest and data entry from such an archive and adds servers missing
 * locally. It then copies every result as-is when no results are stored yet, or adds only the ones
 * not found locally. The mode is fixed at construction, the execute parameters pass the type code
 * and the name or file, and resultFile carries the path shown in the final toast.
 */
package ch.dorlavo.speedtest2.db.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.db.SpeedTestDBAccess;
import ch.dorlavo.speedtest2.db.model.Export;
import ch.dorlavo.speedtest2.db.model.ExportManifest;
import ch.dorlavo.speedtest2.db.model.Result;
import ch.dorlavo.speedtest2.db.model.Server;
import ch.dorlavo.speedtest2.ui.utils.EventConstants;
import ch.dorlavo.speedtest2.ui.utils.EventHandler;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Execute parameters are a type code and an export name or import file; progress values are total,
 * current and an added-or-skipped flag; the Boolean result reports success.
 */
public class DBExportImportTask extends AsyncTask<Object, Integer, Boolean> {

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Source file for the raw export, copied as-is into a temporary file before packaging.
     */
    private File databaseFile;
    /**
     * Directory that receives the temporary export files and the archive; it is also the path
     * shown in the toast when resultFile is null.
     */
    private File exportDir;

    private SpeedTestDBAccess dbAccess;
    /**
     * Holds the import file as soon as an import starts, or the archive once an export has been
     * packaged; showResult prints its path.
     */
    private File resultFile = null;
    private final boolean exporting;
    /**
     * Set by the XML export and the serialized import on failure and read through
     * getInternalException; the raw export and the archive import only return false.
     */
    private Exception internalException = null;
    /**
     * Message TextView of the dialog, assigned only in import mode.
     */
    private View messageView;

    // system view ids of the progress dialog, looked up by name
    private int bodyId;
    private int messageId;
    private int parentPanelId;
    private int contentPanelId;
    private int customPanelId;
    private int progressPercentId;
    private int progressNumberId;

    /**
     * @param exporting true if exporting, false if importing
     */
    public DBExportImportTask(Context context, boolean exporting) {
        this.context = context;

        // Only the import paths call publishProgress, so only imports get a horizontal bar; export
        // keeps the spinner style.
        progressDialog = new ProgressDialog(context, R.style.dorlavoDialog);
        if (!exporting) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // Not cancelable, so the user can't dismiss the dialog while the task is still writing
        // files or the database.
        progressDialog.setCancelable(false);

        // These platform view ids are looked up by name at runtime, and every later use checks the
        // found view for null before styling it.
        bodyId = Resources.getSystem().getIdentifier("body", "id", "android");
        messageId = Resources.getSystem().getIdentifier("message", "id", "android");

        //next are only for handling import styling
        parentPanelId = Resources.getSystem().getIdentifier("parentPanel", "id", "android");
        contentPanelId = Resources.getSystem().getIdentifier("contentPanel", "id", "android");
        customPanelId = Resources.getSystem().getIdentifier("customPanel", "id", "android");
        progressPercentId = Resources.getSystem().getIdentifier("progress_percent", "id", "android");
        progressNumberId = Resources.getSystem().getIdentifier("progress_number", "id", "android");

        this.exporting = exporting;
        // The shared database access object also supplies the database file and the export
        // directory, so all paths come from one place.
        dbAccess = SpeedTestDBAccess.getInstance(context);
        databaseFile = dbAccess.getDatabaseFile();
        exportDir = dbAccess.getExportDir();
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The message is set before show() so the dialog opens with the right text for the mode.
        progressDialog.setMessage(context.getText(exporting ? R.string.exportImportProgress_message_export : R.string.exportImportProgress_message_import));
        if (exporting) {
            // The dialog is shown before its window is searched, so its layout has been built when
            // the views are looked up.
            progressDialog.show();
            View view = progressDialog.getWindow().findViewById(bodyId);
            if (view != null) {
                view.setBackgroundResource(R.drawable.toast_bg_shape);
            }
            view = progressDialog.getWindow().findViewById(messageId);
            if (view != null) {
                ((TextView) view).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }
        } else {
            progressDialog.show();

            // Import styling puts the background shape on the outer panel and makes the inner
            // panels transparent so that shape shows through; the message and both progress labels
            // are recoloured.
            View view = progressDialog.getWindow().findViewById(parentPanelId);
            if (view != null) {
                view.setBackgroundResource(R.drawable.toast_bg_shape);
            }
            view = progressDialog.getWindow().findViewById(contentPanelId); //contentPanel
            if (view != null) {
                view.setBackgroundResource(android.R.color.transparent);
            }
            view = progressDialog.getWindow().findViewById(customPanelId);
            if (view != null) {
                view.setBackgroundResource(android.R.color.transparent);
            }

            messageView = progressDialog.getWindow().findViewById(messageId);
            if (messageView != null) {
                ((TextView) messageView).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }

            view = progressDialog.getWindow().findViewById(progressPercentId);
            if (view != null) {
                ((TextView) view).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }

            view = progressDialog.getWindow().findViewById(progressNumberId);
            if (view != null) {
                ((TextView) view).setTextColor(context.getResources().getColor(R.color.dorlavoDarkBlue));
            }
        }
        // Sent with true to stop the loader during import; showResult sends the same event with
        // false once the task has finished.
        if (!exporting) {
            //stop the loader while importing
            EventHandler.getInstance().dispatch(true, EventConstants.stopLoader);
        }
    }

    public Exception getInternalException() {
        return internalException;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Runs on the worker thread; the only UI work from here is publishProgress, which hands
        // values to onProgressUpdate.
        return runImportExport(params);
    }


    /**
     * @param parameters type (2 = raw database archive) and the export name or the import file
     */
    protected Boolean runImportExport(Object... parameters) {
        // The type defaults to 0 and any value other than 2 selects the XML path; e.g. {2, file}
        // imports a raw archive and {1, "Home"} exports XML. The second element must be a String
        // when exporting and a File when importing.
        int type = 0;
        if ((parameters != null) && (parameters.length > 0)) {
            type = (Integer) parameters[0];
        }
        if (exporting) {
            if (type != 2) {
                return exportXml((String) parameters[1]);
            } else {
                return exportRawDatabase((String) parameters[1]);
            }
        } else {
            if (type != 2) {
                // Set before importing so the toast shows the imported file's path whatever the
                // outcome.
                resultFile = (File) parameters[1];
                return importSerialized(resultFile);
            } else {
                resultFile = (File) parameters[1];
                return importArchive(resultFile);
            }
        }
    }

    private boolean exportRawDatabase(final String nameExt) {
        // Spaces become underscores and the fixed suffix is appended, e.g. "My Test" gives
        // "My_Testspeedtest2.db"; both export kinds use this same temporary name.
        File destination = new File(exportDir, nameExt.replace(" ", "_") + "speedtest2.db");
        try {
            if (!destination.exists()) {
                destination.createNewFile();
            } else {
                //delete existing
                destination.delete();
            }
            Utils.copyFile(databaseFile, destination);
            // Mode 2 is written into the manifest's type field for the raw database.
            if (!packageExport(destination, nameExt, 2)) {
                return false;
            }
        } catch (IOException ex) {
            Log.e(getClass().getName(), ex.getMessage(), ex);
            return false;
        } finally {
            // The temporary copy is deleted on every path, because the archive already holds its
            // bytes when packaging succeeds.
            destination.delete();
        }
        return true;
    }

    private boolean exportXml(final String nameExt) {
        File destination = new File(exportDir, nameExt.replace(" ", "_") + "speedtest2.db");
        AnnotationStrategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);
        Export export = new Export();
        // The whole export (preferences, full server list and all results) is collected in memory
        // before anything is written.
        export.getPreferenceList().addAll(PreferenceHelper.buildPreferenceList(context));

        export.getServerList().addAll(dbAccess.getFullServerList());
        export.getResultList().addAll(dbAccess.getAllResults());

        try {
            if (!destination.exists()) {
                destination.createNewFile();
            } else {
                //delete existing
                destination.delete();
            }
            // The Simple XML Persister, using the annotation strategy, writes the Export object
            // into the temporary file.
            serializer.write(export, destination);
            if (!packageExport(destination, nameExt, 1)) {
                return false;
            }
        } catch (IOException ex) {
            internalException = ex;
            Log.e(getClass().getName(), ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            internalException = ex;
            Log.e(getClass().getName(), ex.getMessage(), ex);
            return false;
        } finally {
            //clear old files
            destination.delete();
        }
        return true;
    }

    /**
     * Packs the given file together with a manifest into a zip archive.
     */
    private boolean packageExport(File resultFile, final String name, final int exportMode) {
        // One timestamp names the manifest temp file and the archive and also dates the manifest,
        // so all three agree.
        long packageStart = System.currentTimeMillis();
        File manifestFile = new File(resultFile.getParentFile(), packageStart + ".manifest.xml");

        ZipOutputStream out = null;
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            // The archive name comes from a string resource format filled with the timestamp and
            // ".zip".
            File archive = new File(resultFile.getParentFile(), context.getString(R.string.exportImport_file_format_2, packageStart, ".zip"));
            out = new ZipOutputStream(new FileOutputStream(archive));
            // The data entry is named "speedtest2.db" in both modes; extractArchive looks it up by
            // that name.
            ZipEntry infoEntry = new ZipEntry("speedtest2.db");
            out.putNextEntry(infoEntry);
            FileInputStream dbIn = new FileInputStream(resultFile);
            int length;
            try {
                // Copies the file into the entry in 1024-byte chunks until read reports end of
                // stream.
                while ((length = dbIn.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                dbIn.close();
            }
            out.closeEntry();

            //write manifest
            infoEntry = new ZipEntry("manifest.xml");
            out.putNextEntry(infoEntry);
            // The manifest records the export name, the timestamp, the mode (1 for XML, 2 for raw)
            // and the current count of stored results.
            ExportManifest exportManifest = new ExportManifest();
            exportManifest.setName(name);
            exportManifest.setDate(new Date(packageStart));
            exportManifest.setType(exportMode);
            exportManifest.setResultsSize(getResultsSize());
            // The manifest is written to a temporary file first and then streamed into its zip
            // entry with the same buffer.
            ExportManifest.storeAsXml(exportManifest, manifestFile);
            FileInputStream dbInManifest = new FileInputStream(manifestFile);
            try {
                while ((length = dbInManifest.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                dbInManifest.close();
            }
            out.closeEntry();

            // The archive replaces the input file in resultFile only after both entries are
            // written, so a failed export shows the export directory instead.
            this.resultFile = archive;
        } catch (Exception ex) {
            Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
            manifestFile.delete();
        }
        return true;
    }

    /**
     * @return number of stored results
     */
    private long getResultsSize() {
        // A count query on test_result returns one row; its first value is the count, read as a
        // Long.
        List<Map<String, Object>> list = dbAccess.query(SpeedTestDBAccess.getCountColumn(), "test_result", null);
        long resultsSize = 0l;
        if ((list != null) && !list.isEmpty()) {
            // e.g. 42 stored results give a row whose only value is 42L; a null or empty list
            // leaves 0.
            resultsSize = (Long) list.get(0).values().toArray()[0];
        }
        return resultsSize;
    }

    /**
     * Imports a zipped raw database.
     */
    private boolean importArchive(File destination) {
        // A null input or a path that isn't a regular file returns false before any file is
        // touched.
        if (destination != null && destination.isFile()) {
            // The local result count decides between copying every imported result and merging.
            List<Map<String, Object>> list = dbAccess.query(SpeedTestDBAccess.getCountColumn(), "test_result", null);
            long resultsSize = 0l;
            if ((list != null) && !list.isEmpty()) {
                Iterator<Object> iterator = list.get(0).values().iterator();
                resultsSize = (Long) iterator.next();
            }

            // Extraction targets fixed names next to the input file; any files left there with
            // those names are deleted first so a stale file can't pass for the extracted one.
            File manifestFile = new File(destination.getParentFile(), "manifest.xml");
            File dbFile = new File(destination.getParentFile(), "speedtest2.db");

            manifestFile.delete();
            dbFile.delete();
            // Every early return below deletes both extracted files before reporting false.
            if (!extractArchive(destination, manifestFile, dbFile)) {
                manifestFile.delete();
                dbFile.delete();
                return false;
            }

            //checkValid
            if (!dbFile.isFile()) {
                manifestFile.delete();
                dbFile.delete();
                return false;
            }

            // The extracted file is opened as a separate SQLite database, read alongside the app's
            // own database.
            SQLiteDatabase importDb = SpeedTestDBAccess.openDatabase(dbFile);
            if (importDb == null) {
                manifestFile.delete();
                dbFile.delete();
                return false;
            }
            List<Server> serverList = dbAccess.getFullServerList();
            // Only the active servers of the imported database are read, and each is inserted when
            // the local full list doesn't contain an equal server.
            List<Server> importServerList = SpeedTestDBAccess.readActiveServers(importDb);

            for (Server server : importServerList) {
                if (!serverList.contains(server)) {
                    dbAccess.insertServer(server);
                    Log.d(getClass().getName(), "Import Server: " + server.toString());
                }
            }
            if (resultsSize == 0) {
                //we do not have any results
                Result result;
                // Both maxima start at -1 so the first result always sets them.
                long maxSeriesId = -1L;
                long maxTestId = -1L;
                List<Result> results = SpeedTestDBAccess.readAllResults(importDb);
                int count = 0;

                for (Iterator<Result> iterator = results.iterator(); iterator.hasNext(); ) {
                    result = iterator.next();
                    dbAccess.saveResult(result, false, true);
                    Log.v(getClass().getName(), "import:addSeriesAsIs" + result.toString());
                    // A larger series id resets the test maximum; e.g. results in order (series 1,
                    // test 5) then (series 2, test 3) end with series 2 and test 3. Results read
                    // later with a lower series id can still raise the test maximum.
                    if (result.getSeriesId() > maxSeriesId) {
                        maxSeriesId = result.getSeriesId();
                        maxTestId = -1;
                    }
                    if (result.getTestId() > maxTestId) {
                        maxTestId = result.getTestId();
                    }
                    // Progress is (total, done, 1); the flag 1 marks an added result.
                    publishProgress(results.size(), ++count, 1);
                }
                // The stored counters are only raised, never lowered, so new tests get ids above
                // the imported ones.
                if (PreferenceHelper.getSeriesId(context) < maxSeriesId) {
                    PreferenceHelper.setSeriesId(context, maxSeriesId);
                }
                if (PreferenceHelper.getTestId(context) < maxTestId) {
                    PreferenceHelper.setTestId(context, maxTestId);
                }
            } else {
                //we have results we have to figure out a merge
                List<Map<String, Object>> linkedHashMaps = SpeedTestDBAccess.query(importDb, "_id", "test_result", null);
                int count = 0;

                Result result;
                for (Map<String, Object> resultMap : linkedHashMaps) {
                    result = SpeedTestDBAccess.readResult(importDb, (Long) resultMap.get("_id"), true);
                    // A deep match is checked first and then a flat match; either one skips the
                    // result with progress flag 0, otherwise the result is saved with the merge
                    // flag set.
                    if (dbAccess.findResult(result, true, false) != null) {
                        //entire series  is there so we skip
                        Log.v(getClass().getName(), "#mergeResults:ignore:deepSearch " + result.toString());
                        publishProgress(linkedHashMaps.size(), ++count, 0);
                        continue;
                    }
                    //entire series is not there so we  check flat search and merge the records
                    if (dbAccess.findResult(result, false, false) != null) {
                        Log.v(getClass().getName(), "#mergeResults:ignore:flatSearch " + result.toString());
                        publishProgress(linkedHashMaps.size(), ++count, 0);
                        continue;

                    }
                    dbAccess.saveResult(result, true, true);
                    Log.v(getClass().getName(), "#mergeResults " + result.toString());
                    publishProgress(linkedHashMaps.size(), ++count, 1);
                }
            }
            // On success the imported database is closed before its file and the manifest are
            // deleted.
            importDb.close();
            manifestFile.delete();
            dbFile.delete();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Imports a zipped XML export.
     */
    private boolean importSerialized(File destination) {

        AnnotationStrategy strategy = new AnnotationStrategy();
        Serializer serializer = new Persister(strategy);
        Export export = new Export();
        // The local preferences, servers and results are gathered into an Export object that
        // serves as the comparison base for the merge.
        export.getPreferenceList().addAll(PreferenceHelper.buildPreferenceList(context));
        export.getServerList().addAll(dbAccess.getFullServerList());
        export.getResultList().addAll(dbAccess.getAllResults());

        File manifestFile = new File(destination.getParentFile(), "manifest.xml");
        File dbFile = new File(destination.getParentFile(), "speedtest2.db");

        manifestFile.delete();
        dbFile.delete();
        if (!extractArchive(destination, manifestFile, dbFile)) {
            manifestFile.delete();
            dbFile.delete();
            return false;
        }

        //checkValid
        if (!dbFile.isFile()) {
            manifestFile.delete();
            dbFile.delete();
            return false;
        }

        FileInputStream inputStream = null;
        try {
            // The thread's context class loader is replaced by the app's loader while the
            // serializer reads, then set back to the previous one.
            ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            inputStream = new FileInputStream(dbFile);
            // The entry named "speedtest2.db" holds the XML export here and is parsed back into an
            // Export object.
            Export importExport = serializer.read(Export.class, inputStream);
            Thread.currentThread().setContextClassLoader(oldClassLoader);
            List<Server> serverList = export.getServerList();
            List<Server> importServerList = importExport.getServerList();

            for (Server server : importServerList) {
                if (!serverList.contains(server)) {
                    dbAccess.insertServer(server);
                    Log.d(getClass().getName(), "#doInBackground:import " + server.toString());
                }
            }
            List<Result> resultList = export.getResultList();
            // With no local results, imported preferences are applied when present and every
            // imported result is copied, tracking the maxima as in importArchive.
            if (resultList.isEmpty()) {
                //we do not have any results
                if (!importExport.getPreferenceList().isEmpty()) {
                    PreferenceHelper.setPreferences(context, importExport.getPreferenceList());
                }
                Result result;
                long maxSeriesId = -1L;
                long maxTestId = -1L;
                List<Result> results = importExport.getResultList();
                int count = 0;

                for (Iterator<Result> iterator = results.iterator(); iterator.hasNext(); ) {
                    result = iterator.next();
                    dbAccess.saveResult(result, false, true);
                    Log.v(getClass().getName(), "#doInBackground:import:addSeriesAsIs " + result.toString());
                    if (result.getSeriesId() > maxSeriesId) {
                        maxSeriesId = result.getSeriesId();
                        maxTestId = -1;
                    }
                    if (result.getTestId() > maxTestId) {
                        maxTestId = result.getTestId();
                    }
                    publishProgress(results.size(), ++count, 1);
                }
                if (PreferenceHelper.getSeriesId(context) < maxSeriesId) {
                    PreferenceHelper.setSeriesId(context, maxSeriesId);
                }
                if (PreferenceHelper.getTestId(context) < maxTestId) {
                    PreferenceHelper.setTestId(context, maxTestId);
                }
            } else {
                //we have results we have to figure out a merge
                resultList = importExport.getResultList();
                int count = 0;

                Result result, importResult;
                for (Iterator<Result> iterator = resultList.iterator(); iterator.hasNext(); ) {
                    result = iterator.next();
                    // A result is added only when indexOf finds no equal element in the local
                    // list, so equality is decided by Result.equals; progress counts every item
                    // with flag 1, added or not.
                    int importIndex = export.getResultList().indexOf(result);
                    importResult = importIndex != -1 ? export.getResultList().get(importIndex) : null;
                    if (importResult == null) {
                        dbAccess.saveResult(result, true, true);
                        Log.v(getClass().getName(), "#doInBackground:import:addToMergeSeries" + result.toString());

                    }
                    publishProgress(resultList.size(), ++count, 1);
                }

            }

        } catch (IOException ex) {
            // I/O failures are only stored; other exceptions are stored and logged as well.
            internalException = ex;
            return false;
        } catch (Exception ex) {
            internalException = ex;
            Log.e(getClass().getName(), "#doInBackground:import " + ex.getMessage(), ex);
            return false;
        } finally {
            // The input stream is closed and both extracted files are deleted on every path past
            // extraction.
            if (inputStream != null) {
                try {
                    inputStream.close();

                } catch (IOException ex) {
                    internalException = ex;
                    Log.e(getClass().getName(), "#doInBackground:closeInStream " + ex.getMessage(), ex);
                }
            }
            //clear old files
            manifestFile.delete();
            dbFile.delete();
        }
        return true;
    }

    /**
     * Extracts manifest and database file from the given archive.
     */
    private boolean extractArchive(File destination, File manifestFile, File dbFile) {

        ZipFile zipFile = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        try {
            // The manifest must exist and parse, otherwise extraction stops with false before the
            // data entry is read.
            zipFile = new ZipFile(destination);

            ZipEntry zipEntry = zipFile.getEntry("manifest.xml");
            if (zipEntry == null) {
                return false;
            }
            InputStream inputStreamMan = zipFile.getInputStream(zipEntry);
            ExportManifest exportManifest = ExportManifest.readFromXml(inputStreamMan);
            if (exportManifest == null) {
                return false;
            }
            // The parsed manifest is written back out to manifestFile; its fields are not checked
            // any further here.
            ExportManifest.storeAsXml(exportManifest, manifestFile);

            // A missing data entry is also a failure, so a valid archive must have both entries.
            zipEntry = zipFile.getEntry("speedtest2.db");
            if (zipEntry != null) {

                inputStream = zipFile.getInputStream(zipEntry);
                outputStream = new FileOutputStream(dbFile);
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } else {
                return false;
            }
        } catch (ZipException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
                }
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    /**
     * Updating progress bar
     */
    protected void updateProgress(Integer... progress) {
        // progress[0] is the total and progress[1] the current count; e.g. publishProgress(250,
        // 10, 1) sets max 250 and progress 10. The third value is ignored.
        super.onProgressUpdate(progress);
        // Updates that arrive after the dialog has been dismissed or cleared are ignored.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            int totalSize = progress[0];
            int onTask = progress[1];
            progressDialog.setMax(totalSize);
            progressDialog.setProgress(onTask);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * After completing background task Dismiss the progress dialog and show generic message
     **/
    protected void showResult(Boolean result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Restarts the loader with false, matching the true sent in onPreExecute, and then asks
        // the screen to refresh its measurements.
        EventHandler.getInstance().dispatch(false, EventConstants.stopLoader);
        //refresh screen
        EventHandler.getInstance().dispatch(null, EventConstants.updateMeasurement);
        String message = context.getString(result ? R.string.exportImportProgress_success : R.string.exportImportProgress_failure);
        // The path follows a blank line: the archive or import file when set, otherwise the export
        // directory.
        message += "\n" + "\n" + (resultFile != null ? resultFile :
                exportDir).getAbsolutePath();
        View view = createToastView(message);
        if (view == null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            // The custom layout replaces the toast's default view while keeping the same text and
            // duration.
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }
        //GC
        progressDialog = null;
        context = null;
        dbAccess = null;
        databaseFile = null;
        exportDir = null;

    }

    private View createToastView(String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = new LinearLayout(context);
        // With attach set to true, inflate returns the LinearLayout root with the toast layout
        // inside it, and findViewById searches that root's children.
        layout = inflater.inflate(R.layout.toast_message, (ViewGroup) layout, true);
        TextView toastMsg = (TextView) layout.findViewById(R.id.textView_toast_message);
        toastMsg.setText(msg);
        return layout;
    }
}
