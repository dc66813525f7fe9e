package com.privotec.publishingsdk.core;

/**
 * Downloads files into a directory and reports the progress of the running download.
 */
public interface Connector {

    /**
     * False when the download fails.
     */
    boolean startDownload(String url, String destDir);

    /**
     * 0 to 100 for the running download.
     */
    int getDownloadPercentage();
}
