/*
 * Fetches URLs into strings or files and POSTs JSON bodies, resolving relative paths against an
 * optional domain. Every public request goes through request, which resets and then fills this
 * instance's response code, header map and status. Those getters therefore describe only the most
 * recent request, so one instance should run one request at a time. Body copying goes through
 * copy, which also updates the download percentage. Exceptions land in failed, which sets the code
 * to -1 and the status to Failed.
 */
package com.privotec.publishingsdk.core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP client over HttpURLConnection; no method throws, failures are logged and reported
 * through the return value, getResponseCode() and getStatus().
 */
public class HttpConnector implements Connector {

    private static final String TAG = "HttpConnector";
    /**
     * Applied separately to connecting and to each read, so a stalled read fails after 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    private String mDomain;
    /**
     * Volatile so another thread can poll progress, status and code while a download runs.
     */
    private volatile int mPercentage = 0;
    private volatile int mResponseCode = 0;
    private volatile ConnectorStatus mStatus = ConnectorStatus.Ready;
    /**
     * Case-insensitive, so getHeader("content-type") finds a "Content-Type" header.
     */
    private Map<String, String> mHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public HttpConnector(String domain) {
        mDomain = domain;
    }

    private String fullUrl(String url) {
        // An absolute URL, or no domain at all, is used unchanged.
        if (mDomain == null || url.contains("://"))
            return url;
        String domain = mDomain.contains("://") ? mDomain : "http://" + mDomain;
        while (domain.endsWith("/"))
            domain = domain.substring(0, domain.length() - 1);
        while (url.startsWith("/"))
            url = url.substring(1);
        return domain + "/" + url;
    }

    // Opens the connection, sends the request and records the response code and headers.
    private HttpURLConnection request(String url, String method, Map<String, String> extraHeaders, String body) throws Exception {
        mStatus = ConnectorStatus.Downloading;
        mResponseCode = 0;
        // Reset first, so a failure before the response leaves no values from the previous
        // request.
        mHeaders.clear();
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod(method);
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet())
                conn.setRequestProperty(e.getKey(), e.getValue());
        }
        if (body != null) {
            // Requests with a body do not follow redirects, so a 3xx comes back as the response
            // code.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body.getBytes("UTF-8"));
            } finally {
                os.close();
            }
        }
        mResponseCode = conn.getResponseCode();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            // Only the first value of each header is kept.
            if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty())
                mHeaders.put(e.getKey(), e.getValue().get(0));
        }
        // Only 200 counts as Ready; any other 2xx, such as 204, is Failed.
        if (mResponseCode == HttpURLConnection.HTTP_OK)
            mStatus = ConnectorStatus.Ready;
        else
            mStatus = mResponseCode == HttpURLConnection.HTTP_NOT_FOUND ? ConnectorStatus.NotFound : ConnectorStatus.Failed;
        // The caller must disconnect the returned connection, as each caller here does in finally.
        return conn;
    }

    private void failed(String url, Exception e) {
        mResponseCode = -1;
        mStatus = ConnectorStatus.Failed;
        Log.e(TAG, "request failed - " + url + ": " + e);
    }

    public String startDownload(String url) {
        return startDownload(url, (Map<String, String>) null);
    }

    public String startDownload(String url, Map<String, String> extraHeaders) {
        HttpURLConnection conn = null;
        try {
            conn = request(url, "GET", extraHeaders, null);
            // A non-200 answer returns null with the status set by request, without calling
            // failed.
            if (mResponseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "response " + mResponseCode + " for " + url);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn.getInputStream(), out, -1);
            return out.toString("UTF-8");
        } catch (Exception e) {
            failed(url, e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public boolean startDownload(String url, String destDir) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        // The file name is the last path segment without the query: "a/b.zip?v=2" with destDir
        // "/d" saves to "/d/b.zip".
        name = name.substring(name.lastIndexOf('/') + 1);
        String dir = destDir.endsWith("/") ? destDir : destDir + "/";
        return downloadToFile(url, dir + name);
    }

    public boolean downloadToFile(String url, String filePath) {
        HttpURLConnection conn = null;
        File file = new File(filePath);
        boolean writing = false;
        mPercentage = 0;
        try {
            conn = request(url, "GET", null, null);
            if (mResponseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "response " + mResponseCode + " for " + url);
                return false;
            }
            // request set Ready on a 200; the status goes back to Downloading until the body is on
            // disk.
            mStatus = ConnectorStatus.Downloading;
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            InputStream in = conn.getInputStream();
            // Set only once the body stream is open, since the FileOutputStream created next
            // truncates the file. An earlier failure leaves any existing file alone.
            writing = true;
            // getContentLength is -1 when unknown. Progress then stays 0 until the copy ends and
            // jumps to 100.
            copy(in, new FileOutputStream(file), conn.getContentLength());
            mPercentage = 100;
            mStatus = ConnectorStatus.Ready;
            return true;
        } catch (Exception e) {
            // a partial file would later pass for a completed download
            if (writing)
                file.delete();
            failed(url, e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // Copies the stream and closes both ends; a positive length drives the download percentage.
    private void copy(InputStream in, OutputStream out, int length) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (length > 0)
                    mPercentage = (int) Math.min(100, total * 100 / length);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public int postData(String url, String body) {
        HttpURLConnection conn = null;
        try {
            // A null body is sent as an empty one, so this is always a POST with output.
            conn = request(url, "POST", null, body != null ? body : "");
            // Any status is returned, not just 200, so callers decide what counts as success.
            return mResponseCode;
        } catch (Exception e) {
            failed(url, e);
            return -1;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getHeader(String name) {
        // The null check is needed because the case-insensitive comparator cannot compare null.
        return name == null ? null : mHeaders.get(name);
    }

    public ConnectorStatus getStatus() {
        return mStatus;
    }

    public int getDownloadPercentage() {
        return mPercentage;
    }
}
