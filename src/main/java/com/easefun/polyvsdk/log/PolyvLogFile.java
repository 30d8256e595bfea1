/*
 * Captures the last 70 logcat lines in a background task, wraps them with caller-supplied filter
 * strings into a PolyvStaticsBase record, saves that record as JSON in dated folders, and sends it
 * through PolyvELogStore. The public overloads fill in defaults and all lead to the staticsBase
 * variant, which queues the work on a single-thread executor so captures run one at a time in
 * submission order. The file is written first under the app's external files dir (only when
 * setContext was called and that dir exists), then under the SDK download dir, and date folders
 * other than today's and yesterday's are pruned in each. Each handled failure on the way sends the
 * record through reportError with the error appended and ends the task; the plain record is sent
 * only after the download-dir copy is written.
 */
package com.easefun.polyvsdk.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.PolyvSDKUtil;
import com.easefun.polyvsdk.util.PolyvDownloadDirUtil;
import com.easefun.polyvsdk.vo.log.PolyvStaticsBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * *记录错误日志*
 */
public class PolyvLogFile {
    private static final String TAG = "PolyvLogFile";
    /**
     * Stays null until setContext is called; while null, the external-storage copy is skipped and
     * only the download-dir copy is attempted.
     */
    private static Context mContext = null;
    /**
     * Shared by every queued capture for sending both normal records and error reports.
     */
    private static PolyvELogStore eLogStore = new PolyvELogStore();
    /**
     * One worker thread, so queued captures never prune or write the log folders at the same time.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * *设置Context，用于存储本地错误日志*
     */
    public static void setContext(Context context) {
        // Held statically for the life of the process and read only by the worker, to locate the
        // external files dir.
        mContext = context;
    }

    /**
     * CRLF line ending placed after every filter entry and separator line in the log body.
     */
    private static final String SEPARATOR_CODE = "\r\n";//换行符



    /**
     * 保存并发送本地错误日志
     *
     * @param filterTagList 日志过滤关键字
     * @param module        发生错误的模块
     */
    public static void extractLogcat2File(List<String> filterTagList, String module) {
        // Uses an empty playId and vid and no grep-content list.
        extractLogcat2File("", "", filterTagList, module);
    }

    /**
     * 保存并发送本地错误日志
     *
     * @param filterTagList    日志过滤关键字
     * @param filterGrepsearch 日志的过滤内容
     * @param module           发生错误的模块
     */
    public static void extractLogcat2File(List<String> filterTagList, List<String> filterGrepsearch, String module) {
        extractLogcat2File("", "", filterTagList, filterGrepsearch, module);
    }

    /**
     * 保存并发送本地错误日志
     *
     * @param playId 播放过程的唯一标识
     * @param vid    视频的唯一标识
     * @param module 发生错误的模块
     */
    public static void extractLogcat2File(String playId, String vid, String module) {
        // Both filter lists become null; null lists are simply skipped when the body is built.
        extractLogcat2File(playId, vid, null, module);
    }

    /**
     * 保存并发送本地错误日志
     *
     * @param playId        播放过程的唯一标识
     * @param vid           视频的唯一标识
     * @param filterTagList 日志过滤关键字
     * @param module        发生错误的模块
     */
    public static void extractLogcat2File(String playId, String vid, List<String> filterTagList, String module) {
        extractLogcat2File(playId, vid, filterTagList, null, module);
    }

    /**
     * 保存并发送本地错误日志
     *
     * @param playId           播放过程的唯一标识
     * @param vid              视频的唯一标识
     * @param filterTagList    日志过滤关键字
     * @param filterGrepsearch 日志的过滤内容
     * @param module           发生错误的模块
     */
    public static void extractLogcat2File(String playId, String vid, List<String> filterTagList, List<String> filterGrepsearch, String module) {
        extractLogcat2File(playId, vid, "", filterTagList, filterGrepsearch, module);
    }

    /**
     * The only caller in this class passes an empty error code.
     */
    private static void extractLogcat2File(String playId, String vid, String code, List<String> filterTagList, List<String> filterGrepsearch, String module) {
        PolyvStaticsBase staticsBase = new PolyvStaticsBase();
        staticsBase.setPlayId(playId);
        staticsBase.setVid(vid);
        // Module and event are fixed values marking the record as a log file, while the caller's
        // module goes into the error-module field.
        staticsBase.setModule("LogFile");
        staticsBase.setEvent("ErrorLog");
        staticsBase.setErrorModule(module);
        staticsBase.setErrorCode(code);
        extractLogcat2File(staticsBase, filterTagList, filterGrepsearch, module);
    }

    /**
     * 保存并发送本地错误日志
     *
     * @param staticsBase      日志的基础信息
     * @param filterTagList    日志过滤关键字
     * @param filterGrepsearch 日志的过滤内容
     * @param module           发生错误的模块
     */
    public static void extractLogcat2File(final PolyvStaticsBase staticsBase, final List<String> filterTagList, final List<String> filterGrepsearch, String module) {
        // Set on the calling thread before queuing; the same object is filled in further (the
        // logfile field) later on the worker thread.
        staticsBase.setErrorModule(module);
        //线程执行
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String extractLogcat = "";
                Process process = null;
                try {
                    // -d dumps the buffer and exits instead of streaming, -v time adds timestamps,
                    // and -t 70 keeps only the most recent 70 lines; if exec throws, the exception
                    // text becomes the captured log instead.
                    process = Runtime.getRuntime().exec("logcat -d -v time -t 70");
                } catch (Exception e) {
                    extractLogcat = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                }
                if (process != null) {
                    // Error output is read first and used when non-empty; standard output is read
                    // only when stderr gave nothing, and otherwise is left unread until destroy.
                    extractLogcat = readStream(process.getErrorStream());
                    if (TextUtils.isEmpty(extractLogcat)) {
                        extractLogcat = readStream(process.getInputStream());
                    }
                }

                // Body layout is grep lines, a dash line, tag lines, a dash line, then the logcat
                // text; e.g. grep ["a"] and tags ["b"] give "a", dashes, "b", dashes, each ending
                // in CRLF, followed by the log.
                StringBuilder strb = new StringBuilder();
                if (filterGrepsearch != null) {
                    for (String str : filterGrepsearch) {
                        strb.append(str).append(SEPARATOR_CODE);
                    }
                }
                strb.append("-------------------------------------------------").append(SEPARATOR_CODE);
                if (filterTagList != null) {
                    for (String str : filterTagList) {
                        strb.append(str).append(SEPARATOR_CODE);
                    }
                }

                strb.append("-------------------------------------------------").append(SEPARATOR_CODE);

                strb.append(extractLogcat);

                // Stored before any file is written so both the saved JSON and the sent JSON carry
                // the body.
                staticsBase.setLogfile(strb.toString());

                // Stays -1 when exec failed or waiting failed; it only appears in the info
                // messages.
                int exitValue = -1;
                if (process != null) {
                    try {
                        // Called after the output has been read to its end, then the exit code is
                        // taken.
                        process.waitFor();

                        exitValue = process.exitValue();
                    } catch (Exception e) {
                        Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e));
                    }
                    // Destroying also closes its stdin and whichever output stream was not read.
                    process.destroy();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Calendar.MONTH is zero-based, hence the +1; parts are not zero-padded, so the
                // 3rd month's 5th day yields a name ending in "-3-5".
                String todayFolderName = "" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                // Subtracting a day rolls across month and year boundaries, so on the 1st the name
                // is the previous month's last day.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                String yesterdayFolderName = "" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                FileOutputStream fos = null;
                // Millisecond timestamp name, reused for both the external and the download-dir
                // copy.
                String logFileName = "polyv_log_" + System.currentTimeMillis() + ".txt";

                //优先保存在外部存储目录
                File externalRootLogDir = null;
                // The assignment inside the condition fetches the external files dir; the block is
                // skipped when there is no context, getExternalFilesDir returns null, or the dir
                // is missing.
                if (mContext != null && (externalRootLogDir = mContext.getExternalFilesDir(null)) != null && externalRootLogDir.exists()) {
                    externalRootLogDir = new File(externalRootLogDir, "polyvlog");
                    boolean isRootLogDirExists = false;
                    try {
                        isRootLogDirExists = PolyvDownloadDirUtil.mkdirs(externalRootLogDir);
                    } catch (Exception e) {
                        Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                    }
                    if (!isRootLogDirExists) {
                        Log.e(TAG, "external root log dir not exists");
                        // A failure in the external block ends the whole task, so no download-dir
                        // copy is attempted afterwards.
                        reportError(staticsBase, strb, "external root log dir not exists");
                        return;
                    }

                    //log根目录存在
                    if (externalRootLogDir.exists()) {
                        String[] filelist = externalRootLogDir.list();
                        if (filelist != null) {
                            //删除除了今天、昨天的文件夹，始终保持log根目录下最多2个文件夹
                            for (String folder : filelist) {
                                // Any entry not named for today or yesterday is removed, including
                                // stray files, since deleteRecursively also deletes plain files.
                                if (!(todayFolderName.equals(folder) || yesterdayFolderName.equals(folder))) {
                                    File dir = new File(externalRootLogDir, folder);
                                    deleteRecursively(dir);
                                }
                            }
                        }

                        //log当日路径
                        File externalTodayLogDir = new File(externalRootLogDir, todayFolderName);
                        boolean isTodayLogDirExists = false;
                        try {
                            isTodayLogDirExists = PolyvDownloadDirUtil.mkdirs(externalTodayLogDir);
                        } catch (Exception e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                        if (!isTodayLogDirExists) {
                            Log.e(TAG, "external today dir not exists");
                            //如果创建当天的log目录失败，则退出
                            reportError(staticsBase, strb, "external today dir not exists");
                            return;
                        }

                        //log当日文件
                        File externalTodayLogFile = new File(externalTodayLogDir, logFileName);
                        if (!externalTodayLogFile.exists()) {
                            try {
                                externalTodayLogFile.createNewFile();
                            } catch (Exception e) {
                                String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                                Log.e(TAG, error);
                                //如果创建当天的log文件失败，则退出
                                reportError(staticsBase, strb, error);
                                return;
                            }
                        }

                        //log当日文件创建成功
                        try {
                            // A new FileOutputStream truncates any existing content, so the file
                            // holds exactly one JSON record.
                            fos = new FileOutputStream(externalTodayLogFile);

                            fos.write(PolyvSDKUtil.toJson(staticsBase).getBytes());

                            // Nothing is sent here; the record is sent once, after the
                            // download-dir copy.
                            Log.i(TAG, "logcat exit value " + exitValue + ",外部存储目录错误日志保存在" + externalTodayLogFile.getAbsolutePath() + "请查看");
                        } catch (Exception e) {
                            String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                            Log.e(TAG, error);
                            //如果创建log文件流、写入流失败，则退出
                            reportError(staticsBase, strb, error);
                            return;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                                }
                            }
                        }
                    }
                }

                //再保存在下载目录
                File rootLogDir = null;
                // The download-dir copy runs whether or not the external copy was made; a null dir
                // ends the task with an error report even if the external file was already
                // written.
                File downloadDir = PolyvSDKClient.getInstance().getDownloadDir();

                if (downloadDir == null) {
                    Log.e(TAG, "download is null");
                    reportError(staticsBase, strb, "download is null");
                    return;
                }

                boolean isDownloadDirExists = false;
                try {
                    isDownloadDirExists = PolyvDownloadDirUtil.mkdirs(downloadDir);
                } catch (Exception e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
                if (!isDownloadDirExists) {
                    Log.e(TAG, "download not exists");
                    reportError(staticsBase, strb, "download not exists");
                    return;
                }

                // Same "polyvlog" layout as the external copy: root, then one folder per day, then
                // one file per capture.
                rootLogDir = new File(downloadDir.getAbsolutePath(), "polyvlog");
                boolean isRootLogDirExists = false;
                try {
                    isRootLogDirExists = PolyvDownloadDirUtil.mkdirs(rootLogDir);
                } catch (Exception e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
                if (!isRootLogDirExists) {
                    Log.e(TAG, "polyvlog not exists");
                    reportError(staticsBase, strb, "polyvlog not exists");
                    return;
                }

                //log当日路径
                File todayLogDir = new File(rootLogDir, todayFolderName);
                boolean isTodayLogDirExists = false;
                try {
                    isTodayLogDirExists = PolyvDownloadDirUtil.mkdirs(todayLogDir);
                } catch (Exception e) {
                    Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                }
                if (!isTodayLogDirExists) {
                    Log.e(TAG, "today not exists");
                    reportError(staticsBase, strb, "today not exists");
                    return;
                }

                //log当日文件
                File todayLogFile = new File(todayLogDir, logFileName);
                if (!todayLogFile.exists()) {
                    try {
                        todayLogFile.createNewFile();
                    } catch (Exception e) {
                        String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                        Log.e(TAG, error);
                        //如果创建当天的log文件失败，则退出
                        reportError(staticsBase, strb, error);
                        return;
                    }
                }

                // Unlike the external block, pruning here happens after today's file is created;
                // today's folder survives because of the name check.
                String[] filelist = rootLogDir.list();
                if (filelist != null) {
                    //删除除了今天、昨天的文件夹，始终保持log根目录下最多2个文件夹
                    for (String folder : filelist) {
                        if (!(todayFolderName.equals(folder) || yesterdayFolderName.equals(folder))) {
                            File dir = new File(rootLogDir, folder);
                            deleteRecursively(dir);
                        }
                    }
                }

                // Serialized once and reused for both the file and the send, so both carry the
                // same content.
                String json = PolyvSDKUtil.toJson(staticsBase);
                //log当日文件创建成功
                try {
                    fos = new FileOutputStream(todayLogFile);

                    fos.write(json.getBytes());
                } catch (Exception e) {
                    String error = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                    Log.e(TAG, error);
                    //如果创建log文件流、写入流失败，则退出
                    reportError(staticsBase, strb, error);
                    return;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                    }
                }
                //发送日志
                eLogStore.sendLog(json);
                //记录
                Log.i(TAG, "logcat exit value " + exitValue + ",错误日志保存在" + todayLogFile.getAbsolutePath() + "请查看");
            }

            // Copies the whole stream into memory in 4096-byte chunks through NIO channels and
            // decodes it with the default charset; on any exception the exception text is returned
            // instead, and every stream and channel, including the given one, is closed.
            private String readStream(@NonNull InputStream inputStream) {
                ReadableByteChannel in = null;
                WritableByteChannel out = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                String extract = "";
                try {
                    in = Channels.newChannel(inputStream);
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    out = Channels.newChannel(byteArrayOutputStream);
                    ByteBuffer buffer = ByteBuffer.allocate(4096);
                    while (in.read(buffer) != -1) {
                        // flip switches the buffer from filling to draining so the write sees only
                        // the bytes just read; clear then resets it for the next read.
                        buffer.flip();
                        out.write(buffer);
                        buffer.clear();
                    }
                    buffer.clear();
                    extract = byteArrayOutputStream.toString();
                } catch (Exception e) {
                    extract = PolyvSDKUtil.getExceptionFullMessage(e, -1);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
                        }
                    }
                }
                return extract;
            }

            // Depth-first delete that stops and returns false at the first child that cannot be
            // removed; a path that no longer exists counts as success, and both callers ignore the
            // result.
            private boolean deleteRecursively(File dir) {
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    if (children != null) {
                        for (String child : children) {
                            boolean success = deleteRecursively(new File(dir, child));
                            if (!success) {
                                return false;
                            }
                        }
                    }
                }

                // A plain file skips the child loop and is deleted directly here.
                return dir.exists() ? dir.delete() : true;
            }

            // Appends a dash line and the error text to the already-built body, replaces the
            // logfile field with it, and sends the record without writing any file.
            private void reportError(@NonNull PolyvStaticsBase staticsBase, @NonNull StringBuilder strb, @NonNull String error) {
                strb.append("------------------------------------------").append(SEPARATOR_CODE)
                        .append(error);
                staticsBase.setLogfile(strb.toString());
                eLogStore.sendLog(PolyvSDKUtil.toJson(staticsBase));
            }
        });
    }
}
