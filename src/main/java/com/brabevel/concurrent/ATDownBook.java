/*
 * Brings the current book's local database up to date behind modal progress dialogs.
 * doInBackground runs on a worker and publishes integer codes, and onProgressUpdate turns them
 * into dialogs on the UI thread. With parameter 0, a missing database is first filled from the
 * book zip, which is copied from bundled assets or downloaded, then unzipped and initialised.
 * Pending schema updates are then applied with a backup, and the offline word table and sync are
 * set up if needed. Error codes open a dialog whose retry starts a fresh task, and on completion a
 * small book update check runs.
 */
package com.brabevel.concurrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.brabevel.book.Book;
import com.brabevel.book.BookSmallUpdate;
import com.brabevel.db.TowordsDB;
import com.brabevel.http.MyHttpClient;
import com.brabevel.logs.TDebug;
import com.brabevel.logs.TLog;
import com.brabevel.offline.OfflineData;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.task.Task;
import com.brabevel.task.TaskManager;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Each dialog field belongs to one show/complete code pair, so a SHOW code replaces only its own
 * dialog.
 */
public class ATDownBook extends Task<Integer, Integer, Boolean> {
    ProgressDialog _downBookPD;
    private ProgressDialog _offlineBookPD;
    TowordsDB _db;
    ProgressDialog pdUpdate;
    ProgressDialog pdialog;
    OfflineData _offdata;
    private Activity mActivity;

    AlertDialog _errorDialog;

    /**
     * Codes below 50 show or close a dialog. Codes above 50 are errors, and ERROR_SYNC, being at
     * least 70, also offers a skip button.
     */
    final int DOWN_SHOW = 0;
    final int DOWN_COMP = 5;

    final int INIT_SHOW = 10;
    final int INIT_COMP = 15;

    final int OFFLINE_SHOW = 20;
    final int OFFLINE_COMP = 25;

    final int UPDATE_SHOW = 30;
    final int UPDATE_COMP = 35;

    final int ERROR_USER = 51;
    final int ERROR_INIT = 52;

    final int ERROR_SYNC = 71;


    public ATDownBook(Activity t) {
        mActivity = t;
        _db = TowordsDB.Instance();
        _offdata = OfflineData.Instance(User.id, Book.id);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);


        if (values[0] == DOWN_SHOW) {
            if (_downBookPD != null) {
                _downBookPD.dismiss();
            }
            _downBookPD = createDialog("正在下载课程");
            _downBookPD.show();

        } else if (values[0] == DOWN_COMP) {
            if (_downBookPD != null) {
                _downBookPD.dismiss();
            }
        } else if (values[0] == INIT_SHOW) {
            if (pdialog != null) {
                pdialog.dismiss();
            }
            pdialog = createDialog("正在初始化数据，请耐心等待....");
            pdialog.show();

        } else if (values[0] == INIT_COMP) {
            if (pdialog != null) {
                pdialog.dismiss();
            }
        } else if (values[0] == OFFLINE_SHOW) {
            if (_offlineBookPD != null) {
                _offlineBookPD.dismiss();
            }
            _offlineBookPD = createDialog("正在准备课程");
            _offlineBookPD.show();

        } else if (values[0] == OFFLINE_COMP) {
            if (_offlineBookPD != null) {
                _offlineBookPD.dismiss();
            }
        } else if (values[0] == UPDATE_SHOW) {
            if (pdUpdate != null) {
                pdUpdate.dismiss();
            }
            pdUpdate = createDialog("正在升级数据");
            pdUpdate.show();

        } else if (values[0] == UPDATE_COMP) {
            if (pdUpdate != null) {
                pdUpdate.dismiss();
            }
        }
        // On any error the download and init dialogs are closed before the error dialog opens, so
        // no spinner is left over it.
        if (values[0] > 50) {
            publishProgress(DOWN_COMP);
            publishProgress(INIT_COMP);
            showError(values[0]);
        }

        TDebug.d("atd " + values[0]);
    }

    private ProgressDialog createDialog(String text) {
        ProgressDialog pd = new ProgressDialog(mActivity);
        pd.setMessage(text);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return pd;
    }

    private void showError(final int code) {

        HashMap<Integer, String> errorMap = new HashMap<>();
        errorMap.put(ERROR_USER, "用户数据初始化失败");
        errorMap.put(ERROR_INIT, "数据库初始化失败");
        errorMap.put(ERROR_SYNC, "用户数据同步失败\n如果不同步会导致进度显示不正确");

        // Only one error dialog is shown at a time; a second error while it is visible is dropped.
        if (_errorDialog == null || !_errorDialog.isShowing()) {

            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setMessage(errorMap.get(code));
            adb.setPositiveButton("重试", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry starts a new task with parameter 0 rather than reusing this one, which
                    // cannot run twice.
                    TaskManager.runOnSingle(new ATDownBook(mActivity).setParams(0));

                }
            });

            if (code >= 70) {
                adb.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            _errorDialog = adb.create();
            _errorDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Integer... params) {


        // With no book selected there is nothing to prepare, so the task reports success without
        // publishing any dialog code.
        if (Book.id == 0)
            return true;

        switch (params[0]) {
            case 0:
                Log.d("TWA", "下载教程 开始");

                if (!_db.exist()) { //没有数据库
                    downBook(true);

                    publishProgress(INIT_SHOW);
                    if (!initDB()) {
                        publishProgress(ERROR_INIT);
                        return false;
                    }
                    // Marking the new database as updated here keeps the next step from running an
                    // upgrade on it.
                    _db.setUpdate();

                }
                if (_db.showUpdate()) { //数据更新了
                    publishProgress(UPDATE_SHOW);
                    _db.backup();
                    // The update flag is set only on success, so a failed update is tried again
                    // next run; the dialog closes either way.
                    if (_db.updateDB()) {
                        _db.setUpdate();
                    }
                    publishProgress(UPDATE_COMP);
                }
                if (!_db.checkInit()) {
                    publishProgress(INIT_SHOW);
                    if (!_db.initOfflineWordTable()) {
                        publishProgress(ERROR_USER);
                        return false;
                    }
                    // A failed sync after a successful table init still stops the task, and the
                    // "later" button simply closes the dialog.
                    if (!ActivityUtil.syncData()) {
                        publishProgress(ERROR_SYNC);

                        return false;
                    }
                }
                OfflineData.Instance(User.id, Book.id).uploadWordsToServer(false);
                publishProgress(INIT_COMP);
                Log.d("TWA", "下载教程 结束");
                break;

        }
        // Any parameter other than 0 skips the switch and still logs the event and returns true.
        UserGuide.logEvent("B031_FinishSyncingData");
        return true;
    }

    /**
     * With force true it always rebuilds; with force false it does so only when no database
     * exists. It tries the bundled asset first and downloads only if that copy fails, writing to
     * the same zip path either way.
     */
    private void downBook(boolean force) {

        if (!TowordsDB.Instance().exist() || force) {
            Constants.stopUnzip = false;

            String url = "hhp://static.coursefiles.example/soundZipFiles/offline_" + Book.id + ".zip?v=481";
            boolean isSuccessed = false;
            publishProgress(OFFLINE_SHOW);
            isSuccessed = getOfflineBookById(Book.id, LocalSetting.getResourcePath() + "offline_" + Book.id + ".zip");
            publishProgress(OFFLINE_COMP);
            if (isSuccessed == false) {
                publishProgress(DOWN_SHOW);


                try {
                    MyHttpClient.download(url, LocalSetting.getResourcePath() + "offline_" + Book.id + ".zip");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // The encrypted source name is the URL text after its last slash, appended to the
            // resource path.
            String donwLoadFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            String downLoadFilePath = LocalSetting.getResourcePath() + donwLoadFileName;
            Constants.SrcEncryptBookName = downLoadFilePath;

            Constants.DstZipBookName = LocalSetting.getResourcePath() + "offline_" + Book.id + ".zip"; //课程zip文件
            Constants.SrcXMLBookName = LocalSetting.getResourcePath() + Book.id;      //解压后存放课程的路径

            /*******解压文件*******/
            try {
                // The zip is deleted in finally whether or not unzipping succeeded, so a failed
                // unzip needs a new download.
                FileUtil.upzipFile(Constants.DstZipBookName, Constants.SrcXMLBookName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                File fileData = new File(Constants.DstZipBookName);
                if (fileData.isFile()) {
                    fileData.delete();
                }
            }
        }


        // Sent on every path, which also closes a download dialog opened above.
        publishProgress(DOWN_COMP);
    }

    /**
     * Copies books/offline_<bookId>.zip from the app assets to zipPath in 1024-byte chunks. It
     * returns false when the asset is missing or any read or write fails, and closes both streams
     * on every path.
     */
    private boolean getOfflineBookById(int bookId, String zipPath) {

        String zipFileName = "offline_" + bookId + ".zip";

        boolean isSuccessed = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = TEnviroment.getAssets().open("books" + File.separator + zipFileName);
            if (is != null) {
                File storeFile = new File(zipPath);

                fos = new FileOutputStream(storeFile);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();

                isSuccessed = true;
            } else {
                isSuccessed = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccessed = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccessed;
    }

    /**
     * 初始化离线库
     */
    private boolean initDB() {
        // Marks the database as updated only after the offline init succeeds; the stack trace is
        // logged and false returned on failure.
        try {
            OfflineData.Instance(User.id, Book.id).initDB();
            _db.setUpdate();
            return true;
        } catch (Exception e) {
            TLog.d("数据库初始化失败", Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * The small-update check runs after every result, including failures and the early return for
     * book 0.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        TDebug.d("atd post");
        BookSmallUpdate bsu = new BookSmallUpdate();
        bsu.check();
    }


}
