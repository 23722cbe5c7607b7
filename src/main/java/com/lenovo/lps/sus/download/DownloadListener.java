package com.lenovo.lps.sus.download;

/**
 * Reports of a DownloadThread; called on the download thread.
 */
public interface DownloadListener {

    /**
     * Bytes present so far of the whole file. {@code initial} is true for the report made before
     * the transfer starts (bytes kept from an earlier attempt), false while it runs.
     */
    void onProgress(long downloadSize, long fileSize, String downloadType, boolean initial);

    /**
     * The file at {@code filePath} is complete. {@code failCount}: earlier attempts on the same URL;
     * {@code downloadTime} in ms; {@code speed}: bytes fetched in this attempt;
     * {@code downloadType} "FIRSTDL" or "CONTINUEDL"; {@code bytesSkipped}: bytes kept from before.
     */
    void onDownloadComplete(String filePath, int failCount, long downloadTime, long speed,
            String downloadType, long bytesSkipped);

    /** The download ended without a complete file (failed, or cancelled when {@code isCanceled}). */
    void onDownloadFinished(boolean isCanceled);
}
