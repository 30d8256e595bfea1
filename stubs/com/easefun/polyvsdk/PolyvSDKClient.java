// Stand-in for the Polyv SDK's PolyvSDKClient: the one client, holding the download directory
// (none until setDownloadDir gives one).
package com.easefun.polyvsdk;

import java.io.File;

public class PolyvSDKClient {
    private static final PolyvSDKClient instance = new PolyvSDKClient();
    private volatile File downloadDir;

    public static PolyvSDKClient getInstance() {
        return instance;
    }

    public File getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }
}
