/*
 * Loads, on a background thread, the data a speed-test activity needs: client address information
 * parsed from JSON, and a ConnectionModel parsed from XML. The model comes from the network when a
 * server is configured and a refresh is due, otherwise from a cached copy in the cache directory,
 * otherwise from a bundled asset. A freshly fetched body is written to that cache file for later
 * runs. Both results are held in fields written by doInBackground and read on the main thread by
 * onPostExecute, which hands each non-null one to the context if it is a BaseMainActivity. The
 * getters return null before the task finishes or when loading failed.
 */
package ch.dorlavo.speedtest2.ui.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import ch.dorlavo.android.commons.utils.HttpStatus;
import ch.dorlavo.android.commons.utils.Utils;
import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.model.ConnectionModel;
import ch.dorlavo.speedtest.library.data.services.ClientAddressInfoRoot;
import ch.dorlavo.speedtest2.ui.BaseMainActivity;
import ch.dorlavo.speedtest2.utils.PreferenceHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FetchConnectionDataTask extends
        //     Operation      Progress   Result
        AsyncTask<Void, Integer, Void> {

    /**
     * Used for preferences, strings, the cache directory and the assets, and as the receiver of
     * the results.
     */
    private Context context;

    /**
     * Null until fetchData succeeds. It stays null when no server is set or when the request or
     * parsing fails.
     */
    private ClientAddressInfoRoot clientAddressInfoRoot;

    /**
     * Starts as null in a new task, which makes fetchConnectionModel try the network when a server
     * is set.
     */
    private ConnectionModel connectionModel;

    /**
     * @param context the activity that receives the results; a BaseMainActivity gets them
     */
    public FetchConnectionDataTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on the worker thread. fetchData returns null, because the results are kept in the
        // fields instead.
        return fetchData(voids);
    }

    @Override
    protected  void onProgressUpdate(Integer[] parts) {
        reportProgress(parts);
    }

    @Override
    protected void onPostExecute(Void voy) {
        deliverResult(voy);
    }

    public ClientAddressInfoRoot getClientAddressInfoRoot() {
        return clientAddressInfoRoot;
    }

    public ConnectionModel getConnectionModel() {
        return connectionModel;
    }

    /**
     * Skips the address request when a value is already held. Each step catches its own
     * exceptions, so a failed address fetch still lets the connection data load.
     */
    protected Void fetchData(Void... voids) {
        if(clientAddressInfoRoot == null) {
            try {
                clientAddressInfoRoot = fetchClientAddressInfoRoot();
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Exception on fetching client address info JSON data !", ex);
            }
        }

        try {
            connectionModel = fetchConnectionModel(connectionModel);
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception on fetching connection data !", ex);
        }

        return null;
    }

    /**
     * Returns null when no server preference is set, when the request or the body read fails, or
     * when the body is empty or not valid JSON for ClientAddressInfoRoot. The server value only
     * gates the request; the URL is built from fixed parts.
     */
    private ClientAddressInfoRoot fetchClientAddressInfoRoot() {
        /* nothing to fetch without a server */
        String server = PreferenceHelper.getServer(this.context);

        if(server == null) {
            return null;
        }

        /* prepare to send a HTTP GET request */
        String url = String.format("%s://%s%s", "https", "performance.example",
                "/services/export/exportWireline/clientAddressInfo");
        // The timeouts, 2 s to connect and 5 s per read or write, bound how long the task can
        // block.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        Response response = null;
        String jsonData = null;
        try {
            response = client.newCall(request).execute();
            // string() reads the whole body. If it throws, jsonData stays null and the method
            // returns null below.
            jsonData = response.body().string();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception on fetching the client address info JSON data!", ex);
        }

        if(response == null || jsonData == null) {
            Log.e(getClass().getName(), "Exception on fetching the client address info JSON data!");
            return null;
        }

        ClientAddressInfoRoot result = null;
        if(!jsonData.isEmpty()) {
            try {
                // The model is a Kotlin data class: it binds with Jackson's Kotlin module.
                ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();
                result = objectMapper.readValue(jsonData, ClientAddressInfoRoot.class);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Exception on parsing the received client address info JSON data " + jsonData + "!", ex);
            }
        }

        return result;
    }

    /**
     * Returns the model to use, in this order of preference: a freshly fetched one, the model
     * passed in, the cached file's, or the bundled asset's. It returns null if all of these fail.
     * Models read from disk or assets are marked internal, so a later call made with them tries
     * the network again.
     */
    private ConnectionModel fetchConnectionModel(ConnectionModel connectionModel) {
        /* in case of a valid connection:
         *  - fetch/refresh the connection data file, or at least to load the cached connection data file;
         *  - parse the connection data XML file to create a ConnectionModel object.
         * in case could not connect to the server:
         *  - load the internal connection data file;
         *  - parse the connection data XML file to create a ConnectionModel object.
         */
        String server = PreferenceHelper.getServer(this.context);
        String connectionDataFileName = this.context.getString(R.string.connectionData_fileName);
        String externalConnectionDataUrl = String.format("%s://%s%s", "https", "performance.example",
                "/services/export/exportConnectionTypes/xml/en");

        String connectionDataString = "";
        // The network is tried only when a server is set and the current model is absent,
        // internal, or has no URL or a different one. A non-internal model with the export URL is
        // returned as is, with no request and no cache write.
        if ((connectionModel == null || connectionModel.isInternalModel() || connectionModel.getUrl() == null || connectionModel.getUrl().isEmpty() || !connectionModel.getUrl().equals(externalConnectionDataUrl))
                /* the external connection data is only fetched with a server */ && server != null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(externalConnectionDataUrl)
                    .get()
                    .build();

            // Zero means no status has been found yet.
            int responseCode = 0;
            Response response;
            try {
                response = client.newCall(request).execute();
                // A Status header, matched without regard to case, takes precedence over the HTTP
                // code. Its first whitespace-separated token is parsed, so 404 Not Found gives
                // 404. Without such a header, response.code() is used.
                for (int i = 0; i < response.headers().size(); i++) {
                    if(response.headers().name(i).toLowerCase(Locale.ENGLISH).equals("status")) {
                        responseCode = Integer.parseInt(response.headers().value(i).trim().split("\\s+")[0]);
                    }
                    if(response.headers().name(i).toLowerCase(Locale.ENGLISH).equals("location")) {
                        String value = response.headers().value(i);
                    }
                }

                if(responseCode == 0) {
                    responseCode = response.code();
                }

                connectionDataString = response.body().string();
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Exception on fetching the connection data file " + connectionDataFileName + "!", ex);
            }

            // A 301, 302 or 404 code, or an empty body, discards the body by clearing the string,
            // so neither parsing nor caching happens and the model passed in is kept. A request
            // that threw also arrives here with an empty string.
            if(!(responseCode == HttpStatus.MOVED_PERMANENTLY.getCode() || responseCode == HttpStatus.FOUND.getCode() || responseCode == HttpStatus.NOT_FOUND.getCode()) && !connectionDataString.isEmpty()) {

                try {
                    // A parse failure sets the model to null, so the cache and asset fallbacks
                    // below run. A parsed model is marked as external.
                    connectionModel = ConnectionModel.readFromXml(new StringReader(connectionDataString));
                    connectionModel.setInternalModel(false);
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "Exception on parsing the received connection data file " + connectionDataFileName + "!", ex);
                    connectionModel = null;
                }
            } else {
                connectionDataString = "";
            }
        }

        /* cache the fetched connection model */
        File cacheDir = Utils.getCacheDirectory(this.context);
        // Uses the same file name as the asset, placed in the app's cache directory.
        File connectionDataFileCache = new File(cacheDir, connectionDataFileName);
        // Stores the raw body parsed in this call. When no request was made the string stays
        // empty and the cache file is left as is.
        if(connectionModel != null && cacheDir.isDirectory() && !connectionDataString.isEmpty()) {
            // The PrintStream overwrites any earlier cache file. flush and close run in finally
            // even when printing fails.
            PrintStream floss = null;
            try {
                floss = new PrintStream(connectionDataFileCache);
                floss.print(connectionDataString);
            } catch (IOException ex) {
                Log.e(getClass().getName(), FetchConnectionDataTask.class.getSimpleName() + " Exception on caching the file " + connectionDataFileName + " file!", ex);
            } finally {
                if (floss != null) {
                    floss.flush();
                    floss.close();
                }
            }
        }

        /* if not possible to fetch a valid connection data from the Internet then load the
        locally cached connection data model */
        if(connectionModel == null && cacheDir.isDirectory() && connectionDataFileCache.isFile()) {
            // Reached only when neither the network nor the caller supplied a model. A cache file
            // that fails to parse leaves the model null for the asset fallback.
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(connectionDataFileCache);
                connectionModel = ConnectionModel.readFromXml(fileReader);
                connectionModel.setInternalModel(true);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Exception on reading a previously cached connection data file: " + connectionDataFileName + "!", ex);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException ex) {
                        Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
                    }
                }
            }
        }

        /* if not possible to load a valid cached copy of the connection data file then read it
        * from the internal resource. */
        if(connectionModel == null) {
            // Last resort: the bundled asset of the same file name. If it also fails, the method
            // returns null and no model is delivered.
            InputStream connectionObjectStream = null;
            try {
                AssetManager assetManager = this.context.getAssets();
                connectionObjectStream = assetManager.open(connectionDataFileName);
                connectionModel = ConnectionModel.readFromXml(connectionObjectStream);
                connectionModel.setInternalModel(true);
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Exception on reading the internal connection data file: " + connectionDataFileName + "!", ex);
                connectionModel = null;
            } finally {
                if (connectionObjectStream != null) {
                    try {
                        connectionObjectStream.close();
                    } catch (IOException ex) {
                        Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
                    }
                }
            }
        }

        return connectionModel;
    }



    /**
     * Forwards to AsyncTask's own onProgressUpdate, which does nothing with the values.
     */
    protected void reportProgress(Integer... part) {
        super.onProgressUpdate(part);
    }

    /**
     * Runs on the main thread after doInBackground. Each result is passed on only when it is
     * non-null and the context is a BaseMainActivity. Otherwise the activity's setter is not
     * called.
     */
    protected void deliverResult(Void voy) {
        super.onPostExecute(voy);
        /* inform the main activity on the fetched client address information */
        if(clientAddressInfoRoot != null && this.context instanceof BaseMainActivity) {
            BaseMainActivity mainActivity = (BaseMainActivity) this.context;
            mainActivity.setClientAddressInfoRoot(clientAddressInfoRoot);
        }

        /* inform the main activity on the (re)fetched connection data */
        if(connectionModel != null && this.context instanceof BaseMainActivity) {
            BaseMainActivity mainActivity = (BaseMainActivity) this.context;
            mainActivity.setConnectionModel(connectionModel);
        }
    }
}
