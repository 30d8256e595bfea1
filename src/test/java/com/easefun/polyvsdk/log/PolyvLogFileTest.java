/*
 * Robolectric tests for PolyvLogFile.extractLogcat2File, which returns at once and later sends one
 * report that PolyvELogStore records. Before each test, setUp resets TestBackend and hands
 * PolyvLogFile the application context. The first test checks the report's JSON fields and log
 * text, and that the same text is saved as one file in today's folder under both the download and
 * external roots. It also checks that a long-past day folder is pruned from both roots while
 * yesterday's survives. The second test checks the report produced when no download directory is
 * set.
 */
package com.easefun.polyvsdk.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.example.a13724.ztrj.TestBackend;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolyvLogFileTest {
    /**
     * Separator expected after the grep lines and again after the tag lines, each line ending in
     * CRLF; with both lists null, the text starts with two in a row.
     */
    private static final String DASHES = "-------------------------------------------------\r\n";
    private Context context;
    private File downloadDir;

    @Before
    public void setUp() {
        TestBackend.reset();
        context = RuntimeEnvironment.getApplication();
        PolyvLogFile.setContext(context);
        // Only a File object; the directory is not created here, and the first test's mkdirs calls
        // create it along with the day folders.
        downloadDir = new File(context.getFilesDir(), "download");
    }

    @Test
    public void reportIsSavedInTodaysFoldersOldOnesPrunedAndSent() throws Exception {
        PolyvSDKClient.getInstance().setDownloadDir(downloadDir);
        File root = new File(downloadDir, "polyvlog");
        File externalRoot = new File(context.getExternalFilesDir(null), "polyvlog");
        // Seeds a long-past day folder in both roots and yesterday's folder only in the download
        // root; mkdirs returns false if a folder already exists, so the assertion also proves the
        // test starts from an empty tree.
        for (File dir : new File[]{new File(root, "2000-1-1"), new File(root, day(-1)), new File(externalRoot, "2000-1-1")}) {
            assertTrue(dir.mkdirs());
        }

        JSONObject sent = new JSONObject(report(Arrays.asList("PolyvVideoView", "IjkMediaPlayer"), Arrays.asList("vid=abc"), "player"));

        assertEquals("LogFile", sent.getString("module"));
        assertEquals("ErrorLog", sent.getString("event"));
        assertEquals("player", sent.getString("errorModule"));
        // The log text must start with the greps, a separator, the tags and another separator;
        // startsWith leaves the captured logcat that follows unchecked.
        assertTrue(sent.getString("logfile").startsWith("vid=abc\r\n" + DASHES + "PolyvVideoView\r\nIjkMediaPlayer\r\n" + DASHES));
        // The old folder is gone, yesterday's is kept and today's is added, so the download root
        // holds exactly those two names.
        assertEquals(new HashSet<>(Arrays.asList(day(-1), day(0))), new HashSet<>(Arrays.asList(root.list())));
        assertArrayEquals(new String[]{day(0)}, externalRoot.list());
        for (File today : new File[]{new File(root, day(0)), new File(externalRoot, day(0))}) {
            File[] files = today.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().matches("polyv_log_\\d+\\.txt"));
            // Each saved file holds exactly the JSON text that was sent, read back in the platform
            // default charset.
            assertEquals(sent.toString(), new String(Files.readAllBytes(files[0].toPath()), Charset.defaultCharset()));
        }
    }

    @Test
    public void missingDownloadDirIsSentAsReportWithTheError() throws Exception {
        PolyvSDKClient.getInstance().setDownloadDir(null);

        JSONObject sent = new JSONObject(report(null, null, "download"));

        assertTrue(sent.getString("logfile").startsWith(DASHES + DASHES));
        // The error text is appended after a shorter dash line, with no trailing CRLF.
        assertTrue(sent.getString("logfile").endsWith("------------------------------------------\r\ndownload is null"));
    }

    /** Makes a report through the public call and waits for the worker thread to send it. */
    private static String report(List<String> tags, List<String> greps, String module) {
        // The count taken before the call lets the helper pick out its own report by index.
        final int before = PolyvELogStore.getSentLogs().size();
        PolyvLogFile.extractLogcat2File(tags, greps, module);
        // extractLogcat2File returns before the report is sent, so the test blocks until the store
        // grows; the size check below then proves exactly one report was added.
        TestBackend.waitFor(() -> PolyvELogStore.getSentLogs().size() > before);
        List<String> sent = PolyvELogStore.getSentLogs();
        assertEquals(before + 1, sent.size());
        return sent.get(before);
    }

    /** A day's folder name as the report names it: year-month-day, not zero-padded. */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar months start at 0, hence the +1; without padding, month 3 day 9 appears as
        // -3-9, not -03-09.
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
