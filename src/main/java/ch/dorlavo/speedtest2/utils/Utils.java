/*
 * Network and file helpers for speed test results and server lists. postResult sends an XML body
 * by HTTP POST, and uploadResult calls it with port 80 and the path speedtest/redirect.php.
 * fetchServerList downloads JSON and maps it to HSIServerList through one shared Jackson
 * ObjectMapper, which saveServerList also uses to write a list to storage. Each network call
 * builds its own OkHttpClient with a 10 s connect timeout and 15 s read and write timeouts. The
 * two list methods are synchronized on the class, so a fetch and a save never run at the same
 * time.
 */
package ch.dorlavo.speedtest2.utils;

import android.content.Context;
import android.util.Log;

import ch.dorlavo.speedtest2.model.json.HSIServerList;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utils {

    /**
     * Both list methods share this mapper, and because they are synchronized, their use of it
     * never overlaps.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public static boolean uploadResult(String xml, String host, String htmlip) {
        return postResult(xml, host, 80, "speedtest", "redirect.php", htmlip);
    }

    public static boolean postResult(String xml, String host, int port, String folder, String file, String htmlip) {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        String url = "http://" + host + ":" + port + "/" + folder + "/" + file + "?ip=" + htmlip;
        Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/xml")
                        .post(RequestBody.create(MediaType.parse("application/xml"), xml))
                        .build();

        try {
            // execute() blocks the calling thread. Any response counts as success whatever its
            // HTTP status, and only an exception leads to the second attempt.
            Response response = client.newCall(request).execute();
            Log.d(Utils.class.getName(), "uploadResult " + response.body().string());
            return true;
        } catch (Exception e) {
            // a failed upload is retried once
            try {
                // The same client sends the same Request object again.
                Response response = client.newCall(request).execute();
                Log.d(Utils.class.getName(), "uploadResult " + response.body().string());
                return true;
            } catch (Exception e1) {
                Log.e(Utils.class.getName(), "uploadResult " + "Exception while sending results", e1);
            }
        }
        // Reached only when both attempts threw.
        return false;
    }

    public synchronized static HSIServerList fetchServerList(String url) throws IOException {
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).get().build();
        // The HTTP status is not checked, so the body of any response goes to Jackson. Jackson
        // throws on content it cannot map, and IOExceptions from the call or from parsing reach
        // the caller.
        Response response = client.newCall(request).execute();
        return mapper.readValue(response.body().string(), HSIServerList.class);
    }

    public synchronized static boolean saveServerList(Context context, HSIServerList serverList) throws IOException {
        // Returns false without writing anything when no storage directory is available.
        File downloadsDirectory = ch.dorlavo.android.commons.utils.Utils.getStorageDirectory(context);
        if(downloadsDirectory == null)
            return false;

        File destinationFile = new File(downloadsDirectory, "serverlist.json");
        // Writes serverlist.json in that directory, replacing any existing file of that name.
        mapper.writeValue(destinationFile, serverList);
        return true;
    }
}
