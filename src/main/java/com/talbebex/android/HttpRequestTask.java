/*
 * Runs one HTTP request off the UI thread and reports the outcome to a listener. The constructor
 * sets the URL, method and listener, addPostParam builds a form body, and downloadPath or
 * uploadPath must be set before execute for those methods. doInBackground picks a branch by
 * method, and each branch writes its outcome into the shared fields success, responseCode,
 * redirectLocation and responseBuffer. onPostExecute then passes the whole task to
 * ResponseListener.onResponse on the UI thread, so the listener reads its results from those
 * fields.
 */
package com.talbebex.android;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestTask extends AsyncTask<Void, Integer, Long> {
    String requestUrl;
    String postBody;
    URL url;
    String redirectLocation;
    /**
     * Only sendGet fills responseCode and redirectLocation, and only when getInputStream did not
     * throw, so after a POST they stay 0 and null.
     */
    int responseCode;
    /**
     * Starts false and becomes true only when readResponse or saveToFile reads the body to the
     * end.
     */
    boolean success;
    Types.HttpMethod method;
    ResponseListener listener;
    String downloadPath;
    String uploadPath;
    String tag;

    ByteArrayOutputStream responseBuffer;

    public HttpRequestTask(String url, Types.HttpMethod withMethod, ResponseListener responseListener) {
        // This static setting applies to every HttpURLConnection opened afterwards in the process,
        // so a 302 comes back as it is, with its Location header, instead of being followed.
        HttpURLConnection.setFollowRedirects(false);
        postBody = new String();
        listener = responseListener;
        success = false;
        requestUrl = url;
        method = withMethod;
    }

    /**
     * Appends name=value, with '&' before every pair except the first: adding ("a","1") and then
     * ("b","2") gives "a=1&b=2".
     */
    public void addPostParam(String name, String value) {
        if (postBody.length() == 0) {
            postBody += name + "=";
            postBody += value;
        } else {
            postBody += "&" + name + "=";
            postBody += value;
        }
    }

    private void sendGet(boolean download) {
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(requestUrl);
            System.out.println("startGETRequest: " + requestUrl);
            if ((url.getProtocol()).toLowerCase().equals("https")) {
                AppUtils.noop();
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            // Timeouts are in milliseconds: 60 s to connect and 120 s between reads.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(120000);

            InputStream is = urlConnection.getInputStream();
            if (download) {
                saveToFile(is);
            } else {
                readResponse(is);
            }
            // Status and Location are read only after the body; an exception before this point
            // skips both.
            responseCode = urlConnection.getResponseCode();
            redirectLocation = urlConnection.getHeaderField("Location");
            is.close();
        } catch (Exception e) {
            System.out.println("startGETRequest " + e.toString());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void sendPost() {
        HttpURLConnection urlConnection = null;
        InputStream result = null;
        try {
            url = new URL(requestUrl);

            if ((url.getProtocol()).toLowerCase().equals("https")) {
                AppUtils.noop();
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(120000);
            urlConnection.setDoOutput(true);
            // Fixed-length mode needs the exact byte count. getBytes and PrintWriter both use the
            // default charset, so "a=1&b=2" declares and sends 7 bytes.
            urlConnection.setFixedLengthStreamingMode(postBody.getBytes().length);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(postBody);
            out.close();

            result = urlConnection.getInputStream();
            readResponse(result);
        } catch (Exception e) {
            System.out.println("startPOSTRequest : " + e.toString());
            System.out.println(Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void readResponse(InputStream is) {
        try {
            responseBuffer = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1. If reading fails, success becomes
            // false and responseBuffer keeps the bytes read so far.
            int i = is.read();
            while (i != -1) {
                responseBuffer.write(i);
                i = is.read();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            success = false;
            return;
        }
        success = true;
    }

    private void uploadFile() {
        // Upload is not implemented
    }

    private void saveToFile(InputStream in) {
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(downloadPath));
            byte[] buf = new byte[256];
            int n;

            // read returns -1 only at end of stream. Chunks are at most 256 bytes, and a 0-byte
            // read writes nothing.
            while( (n=in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }

            out.flush();
            out.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            success = false;
            return;
        }
        success = true;
    }

    public interface ResponseListener {
        void onResponse(boolean success, HttpRequestTask request);
    }

    @Override
    protected void onPostExecute(Long result) {
        notifyListener(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

    /**
     * The result argument is ignored; the listener gets the success flag and this task, so it can
     * read the response fields directly.
     */
    protected void notifyListener(Long result) {
        listener.onResponse(success, this);
    }

    protected void onProgress(Integer... values) {
    }

    @Override
    protected Long doInBackground(Void... params) {
        // When DOWNLOAD_FILE or UPLOAD has no path, the request is only logged, and the listener
        // still runs with success false.
        if (method == Types.HttpMethod.POST ) {
            sendPost();
        } else if (method == Types.HttpMethod.GET ) {
            sendGet(false);
        } else if (method == Types.HttpMethod.DOWNLOAD_FILE ) {
            if (downloadPath != null) {
                sendGet(true);
            } else {
                System.out.println("NetworkConnector: Download file name not set for download request");
            }
        } else if (method == Types.HttpMethod.UPLOAD ) {
            if (uploadPath != null) {
                uploadFile();
            } else {
                System.out.println("NetworkConnector: Upload source file name not set for upload request");
            }
        } else {
            System.out.println("NetworkConnector: Unknown request");
        }
        // Always returns null, but onPostExecute still runs and notifies the listener.
        return null;
    }
}
