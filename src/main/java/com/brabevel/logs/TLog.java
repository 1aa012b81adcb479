/*
 * Keeps one process-wide logger that echoes messages to Logcat and appends timestamped lines to
 * one of two alternating files under the resource path. It also gates the hidden log console:
 * showPage counts calls and opens TLogPage once more than 20 have been counted, and commands typed
 * there are forwarded to TCmd. Instant creates the instance lazily, and the constructor opens the
 * file writer, so the first logging call fixes which file is used for the rest of the process.
 */
package com.brabevel.logs;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brabevel.perference.LocalSetting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TLog {
    private static TLog _tlog;
    SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    private File mFile;
    private BufferedWriter mWriter;
    private int _unsaveLine = 0;
    private int _hitNum = 0;
    private TCmd _cmd;

    public TLog() {

        this._cmd = new TCmd();
        createLogCache();
    }

    public static TLog Instant() {
        if (_tlog == null) {
            _tlog = new TLog();
        }
        return _tlog;
    }

    /**
     * Restarts the count, so another run of more than 20 showPage calls is needed before the page
     * opens again.
     */
    public void clearHit() {
        _hitNum = 0;

    }

    /**
     * Besides answering, this persists C_LOG_CAN as true once the threshold is passed.
     */
    public boolean canShow() {
        if (_hitNum > 20) {
            LocalSetting.setConfig(LocalSetting.ConfigName.C_LOG_CAN, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hits grow only while the page stays hidden. Starting from zero, calls 1 to 21 raise the
     * count to 21, and call 22 sees 21 > 20 and opens the page.
     */
    public void showPage(Context context) {
        if (canShow()) {
            Intent intent = new Intent();
            intent.setClass(context, TLogPage.class);
            context.startActivity(intent);
        } else {
            _hitNum++;
        }
    }

    public String doCmd(String cmd) {
        return _cmd.doCmd(cmd);
    }

    public static void d(String key, String msg) {
        Log.d(key, msg);
        d(String.format("[%s] %s", key, msg));
    }

    /**
     * Each line is flushed right away, so the file holds every line written so far. Write errors,
     * including writes after close, are swallowed, and a null writer drops the line.
     */
    private void writeLine(String msg) {
        try {
            if (mWriter != null) {
                mWriter.write(String.format("[%s] %s\n", mDataFormat.format(new Date()), msg == null ? "" : msg));
                mWriter.flush();
            }
        } catch (Exception ignored) {
        }
    }

    public static void d(String msg) {
        Instant().writeLine(msg != null ? msg : "");
    }

    /**
     * Append mode keeps earlier contents. With no resource path, mWriter stays null and every
     * write is dropped.
     */
    private void createLogCache() {
        mFile = checkLog();
        try {
            if (mFile != null) {
                if (!mFile.exists()) {
                    mFile.createNewFile();
                }
                mWriter = new BufferedWriter(new FileWriter(mFile, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Alternates between two log files, switching once the current one exceeds 3 MB
    private File checkLog() {
        File fnow, flast;
        // C_LOG_LAST_INDEX holds 0 or 1, and index names the other file.
        int last = Integer.parseInt(LocalSetting.getDefConf(LocalSetting.ConfigName.C_LOG_LAST_INDEX, 0));
        int index = 1 - last;
        if (LocalSetting.getResourcePath() == null) {
            fnow = null;
        } else {
            flast = new File(LocalSetting.getResourcePath() + "t" + last + ".log");
            fnow = new File(LocalSetting.getResourcePath() + "t" + index + ".log");

            // Example with last = 0: if t0.log is over 3 << 20 = 3,145,728 bytes, logging moves to
            // t1.log. t1.log is emptied first only if it is also over that size, and 1 is stored
            // as the new last index. Otherwise t0.log keeps being appended.
            if (flast.length() > (3 << 20)) {
                if (fnow.length() > (3 << 20)) {
                    fnow.delete();
                    try {
                        fnow.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                LocalSetting.setConfig(LocalSetting.ConfigName.C_LOG_LAST_INDEX, index);
            } else {
                fnow = flast;
            }
        }
        return fnow;
    }

    public void close() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
