// Stand-in for the Polyv SDK's PolyvELogStore: no log server can be reached, so each log sent is
// kept (in order) where callers and tests can read it, and written to the Android log.
package com.easefun.polyvsdk.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PolyvELogStore {
    private static final List<String> sentLogs = new ArrayList<>();

    public void sendLog(String log) {
        synchronized (sentLogs) {
            sentLogs.add(log);
        }
        Log.i("PolyvELogStore", log);
    }

    /** Every log sent so far, oldest first. */
    public static List<String> getSentLogs() {
        synchronized (sentLogs) {
            return new ArrayList<>(sentLogs);
        }
    }
}
