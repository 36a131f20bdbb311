package com.torvilia.nickyjamxremix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's listener figures from the SHOUTcast status page "7.html" on the
 * stream's server (scheme://host:port/7.html), whose body reads
 * current,status,peak,max,unique,bitrate,songtitle. Executed with the stream URL.
 *
 * The callback runs on the main thread: onLoaded once with the figures; on failure onError once
 * with the stream URL and the code, then onLoaded with ListenerStats.empty(), so the screen still
 * closes its wait dialog. A cancelled task calls nothing.
 */
final class RemoteMetadataTask extends ActionTask<String, ListenerStats> {

    interface LoadCallback {

        void onLoaded(ListenerStats stats);

        void onError(String failedUrl, int code);
    }

    /** The server answered, but not with a status page; asking again would not help. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the transfer broke; worth trying again later. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error: it has no status page. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MILLIS = 15000;

    private final LoadCallback callback;
    private String streamUrl;
    private int errorCode;

    RemoteMetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            ListenerStats stats = parse(read(connection.getInputStream()));
            if (stats == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return stats;
        } catch (MalformedURLException e) {
            // A stream URL that names no server is as hopeless as a bad page.
            errorCode = ERROR_BAD_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onError(streamUrl, errorCode);
            stats = ListenerStats.empty();
        }
        callback.onLoaded(stats);
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /** The figures of a 7.html page, or null when it is not one. The title may hold commas. */
    private static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
