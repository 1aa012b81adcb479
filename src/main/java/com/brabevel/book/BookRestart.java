/*
 * Resets learned words of the current book so they are studied again, chosen by a wrong-answer
 * threshold. showPop fills a number picker with per-threshold word counts and turns the pick into
 * a type for localRestartBook. For a type of 0 or more, localRestartBook first uploads offline
 * words and then runs RestartTask. RestartTask backs up the database, asks the server to approve
 * the reset, resets the word table and local state, and returns a code that onPostExecute turns
 * into a fresh download or an error. mDB and mPdg are shared between these steps, so backupLocal
 * and showDialog must run before the code that uses them.
 */
package com.brabevel.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.brabevel.TowordsApp;
import com.brabevel.concurrent.ATDownBook;
import com.brabevel.db.TowordsDB;
import com.brabevel.http.MyHttpClient;
import com.brabevel.logs.TLog;
import com.brabevel.offline.WordUploader;
import com.brabevel.perference.LocalSetting;
import com.brabevel.state.TState;
import com.brabevel.task.TaskManager;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.DesUtil;
import com.brabevel.util.IFactory;
import com.brabevel.util.TPopNumberPicker;
import com.brabevel.view.ToastHelper;
import com.brabevel.view.numpicker.NumberPicker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookRestart
{
    private String[] popValues;

    Activity mActivity;
    /**
     * Read from settings, with 0 when none is stored; used only in the backup file name.
     */
    int mRestartCount;
    ProgressDialog mPdg;
    int mRestartType;
    TowordsDB mDB;

    public BookRestart(Activity context)
    {
        mActivity = context;
        mRestartCount = getRestartCount();
        // -1 is the default that getRestartCount returns when no count is stored.
        if (mRestartCount == -1)
            mRestartCount = 0;
    }

    public static int getRestartCount()
    {
        return Integer.parseInt(LocalSetting.getDefConf(LocalSetting.ConfigName.STATE_RESTART_COUNT_INT, Integer.valueOf(-1)));
    }

    public static void setRestartCount(int count)
    {
        LocalSetting.setConfig(LocalSetting.ConfigName.STATE_RESTART_COUNT_INT, Integer.valueOf(count));
    }

    public void showPop() {
        final TPopNumberPicker pop = new TPopNumberPicker(mActivity);
        pop.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Drops the opening "（含N次," of the label and breaks the line there, so the button
                // shows the rule and, below it, the word count in parentheses.
                pop.setButtonText("重新学习" + popValues[newVal].replaceAll("（含\\d+次,", "\n（"));
            }
        });

        pop.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker index v holds the label for threshold 10 - v, so this type is the
                // threshold itself: index 7 gives type 3, the words answered wrong 3 or more
                // times.
                int type = 10 - pop.getValue();
                localRestartBook(type);
                pop.dismiss();
            }
        });

        buildNpkValues(pop);

        pop.setHintBottom("符合所选规则的已掌握单词，其掌握程度将被清零，重新踢回到拓词流程中学习，其它单词不受影响，请选择踢回重背的规则");
        pop.setHintTop("按答错次数选择需要重新学习的单词");
        pop.setTitle("踢回重背");

        pop.show();
    }

    private void buildNpkValues(TPopNumberPicker pop)
    {
        // Ends as 10 minus the largest threshold with a nonzero count, which is the index passed
        // to setValues, or 0 if every count is 0; nonzero counts up to threshold 4 give 6.
        int maxIndex = 0;
        this.popValues = new String[11];
        for (int i = 0; i < 11; i++) {
            int count = TowordsDB.Instance().countWordByTime(i, 11);
            if (count > 0)
                maxIndex = 10 - i;
            // Labels are filled from the end: threshold 0 at index 10 down to threshold 10 at
            // index 0.
            this.popValues[(10 - i)] = String.format("答错%d次以上（含%d次,共%d单词）", new Object[] { Integer.valueOf(i), Integer.valueOf(i), Integer.valueOf(count) });
        }
        pop.setValues(this.popValues, maxIndex);
    }

    private void showDialog()
    {
        mPdg = new ProgressDialog(mActivity);
        mPdg.setMessage("正在重置学习数据");
        mPdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPdg.setCancelable(false);
        mPdg.show();
    }

    private void dismissDialog()
    {
        mPdg.dismiss();
    }

    /**
     * Also closes the progress dialog, so showDialog must have run first.
     */
    private void restartError(String hint) {
        new AlertDialog.Builder(mActivity).setTitle("踢回重背失败").setMessage(hint).setPositiveButton("我知道了", null).show();
        dismissDialog();
    }

    public void backupLocal()
    {
        mDB = TowordsDB.Instance();
        // The database is closed before its file is copied; the backup name adds the database
        // version and restart count, and a failed copy is only logged while the restart goes on.
        mDB.close();
        File dbf = new File(mDB.getDataBaseFilename());
        File dbb = new File(mDB.getDataBaseFilename() + ".bak." + mDB.version() + ".r" + mRestartCount);
        try {
            FileUtils.copyFile(dbf, dbb);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearDB(int type)
    {
        // Reopens the file that backupLocal closed, then resets the offline word table with a
        // negative type clamped to 0.
        this.mDB.openFile();
        this.mDB.resetOfflineWordTable(type <= 0 ? 0 : type);
    }

    private void clearLocal()
    {
        TowordsApp.reloadAfterBook();
        Book.planDateText = "";
        TState.setLocalState(1);
        TState.setStateChanged(0);
        TState.isLocalChange = false; // the next end of the course marks the change again
    }

    public void deleteDB()
    {
        mDB = TowordsDB.Instance();
        mDB.close();
        File dbf = new File(mDB.getDataBaseFilename());
        dbf.delete();
    }

    public void localRestartBook(final int type)
    {
        showDialog();
        // A negative type skips the upload and the server request and restarts at once; otherwise
        // offline words are uploaded first and the restart runs only if the uploader reports
        // "result" true.
        if (type < 0) {
            new RestartTask().execute(new Integer[] { Integer.valueOf(type) });
        } else {
            WordUploader uploader = new WordUploader();
            uploader.setCompleteWorker(new IFactory.IWorkerP() {
                    public void dowork(Intent intent) {
                        if (intent.getBooleanExtra("result", false)) {
                            new BookRestart.RestartTask().execute(new Integer[] { Integer.valueOf(type) });
                        } else {
                            BookRestart.this.restartError("踢回重背失败，请检查网络。");
                        }
                    }
                });

            uploader.execute(new Long[] { Long.valueOf(0L), Long.valueOf(0L) });
        }
    }

    class RestartTask extends AsyncTask<Integer, Void, Integer>
    {
        private String postResult = "";

        public RestartTask()
        {
        }

        /**
         * Result codes read by onPostExecute: 0 for success, 1 for a local or network failure, 2
         * for a server refusal whose message is in postResult.
         */
        @Override
        protected Integer doInBackground(Integer[] types)
        {
            backupLocal();
            int type = types[0].intValue();
            try {
                if (type >= 0) {
                    // The server must approve before anything local changes; a refusal returns 2
                    // with the word table left as it was backed up.
                    boolean bReturn = this.postServer(type);
                    if (!bReturn)
                        return 2;
                }
                clearDB(type);
                clearLocal();
            } catch (IllegalStateException ise) {
                ToastHelper.show("---error");
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            } finally {
                // A refusal or a failure before clearDB leaves the file that backupLocal closed.
                if (!mDB.isOpen())
                    mDB.openFile();
            }
            // Only the negative type, which skipped the server, syncs afterwards; a failed sync
            // also counts as 1.
            if (type < 0) {
                boolean bReturn = ActivityUtil.syncData();
                return bReturn ? 0 : 1;
            } else {
                return 0;
            }
        }

        private boolean postServer(int type)
        {
            boolean success = false;
            HashMap<String, String> paras = new HashMap<String, String>();
            paras.put("p1", TowordsApp.getLoginVer());
            paras.put("p2", String.valueOf(Book.id));
            paras.put("p3", String.valueOf(type));
            // The same timestamp feeds both k1 and k2.
            final long nowCheckTime = (new Date()).getTime();
            paras.put("k1", DesUtil.encryptK1(String.valueOf(nowCheckTime)));
            paras.put("k2", DesUtil.encryptK2(nowCheckTime));
            TLog.d("重启提交", paras.toString());
            MyHttpClient client = new MyHttpClient();
            String res = client.postMethod("hhp://www.vocab.example/API/restart.jsp", paras);
            TLog.d("重启返回", res);
            try {
                JSONObject jo = new JSONObject(res);
                this.postResult = jo.getString("restartMsg");
                // Success needs restartMsg exactly "ok"; then the server's restart count is stored
                // and an optional "r2" is saved as LOCAL_UNKNOW_RATE. Any other message stays in
                // postResult for the error dialog, and an unparsable reply gives false.
                if (jo.getString("restartMsg").equals("ok")) {
                    BookRestart.setRestartCount(jo.getInt("restart"));
                    if (jo.has("r2"))
                        LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_UNKNOW_RATE, jo.getString("r2"));
                    success = true;
                    return success;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            if (result == 1) {
                BookRestart.this.restartError("踢回重背失败，请检查网络。");
            } else if (result == 2) {
                BookRestart.this.restartError(postResult);
            }
            else
            {
                // On success the book data is fetched again through ATDownBook on the single task
                // runner, then the progress dialog closes.
                TaskManager.runOnSingle(new ATDownBook(mActivity).setParams(new Integer[] {0}));
                dismissDialog();
            }
        }
    }
}
