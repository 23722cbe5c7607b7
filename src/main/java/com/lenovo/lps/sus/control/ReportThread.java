/*
 * Sends one GET to a report URL on its own thread, logs the HTTP status and drops the answer.
 * Connecting and reading are each limited to ten seconds. A null or empty URL ends the thread with
 * no request. Any exception, such as a timeout or a bad URL, is caught and logged at info level,
 * so the thread always ends quietly, and the request is aborted once it exists.
 */
package com.lenovo.lps.sus.control;

import android.os.Process;

import com.lenovo.lps.sus.util.SusLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one report to the update server (a GET of the given report URL) in the background.
 * The answer is not used; a failed report is only logged.
 */
public class ReportThread extends Thread {

    /**
     * Used for both the connection timeout and the socket read timeout; 10 * 1000 ms is ten
     * seconds.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final String reportUrl;

    public ReportThread(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    @Override
    public void run() {
        // Background priority keeps this network work from competing with the UI thread for the
        // CPU.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (this.reportUrl == null || this.reportUrl.length() == 0) {
            return;
        }
        // Declared outside the try so the finally block can abort it; it stays null when setting
        // up the client fails first.
        HttpGet request = null;
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MS);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            request = new HttpGet(this.reportUrl);
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            SusLog.debug("SUS", "report sent, status=" + statusCode + " for " + this.reportUrl);
        } catch (Exception e) {
            SusLog.info("SUS", "report failed for " + this.reportUrl + " : " + e);
        } finally {
            if (request != null) {
                // the body is not needed; release the connection
                request.abort();
            }
        }
    }
}
