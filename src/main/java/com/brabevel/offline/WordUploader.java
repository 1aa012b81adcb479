/*
 * Uploads locally changed words and unsubmitted offline study time on a background thread, then
 * applies the server's reply. doInBackground builds a batch with getUploadStringBase and wraps it
 * with getPostParams. It posts the request and passes the reply to praseResult, which updates
 * restart count, times and level parameters and, on an accepted sync, decodes returned words and
 * records failed uploads. ACTION_SYNC repeats while batches come back full; ACTION_RESTART sends
 * no word data and runs once. Dialogs and the completion callback run on the UI thread.
 */
package com.brabevel.offline;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.brabevel.Towords;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.book.BookRestart;
import com.brabevel.db.TowordsDB;
import com.brabevel.db.Word;
import com.brabevel.db.WordFactory;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.WeekData;
import com.brabevel.http.MyHttpClient;
import com.brabevel.login.data.type.LevelInfo;
import com.brabevel.logs.TLog;
import com.brabevel.perference.LocalSetting;
import com.brabevel.state.Review;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.DesUtil;
import com.brabevel.util.IFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 单词同步异步任务 <br>
 * 上传未同步的单词数据和离线学习时间，并保存服务器返回的数据
 */
public class WordUploader extends AsyncTask<Long, Integer, Long> {

    /**
     * ACTION_RESTART: <br>
     * params[0]: 固定是 ACTION_RESTART <br>
     * params[1]: 本地版本号 <br>
     *
     * ACTION_SYNC: <br>
     * params[0]: 固定是 ACTION_SYNC, 本地版本号从 OfflineData 读取 <br>
     */
    public static final long ACTION_SYNC	= 0L;
    /**
     * Takes the version from params[1]; getUploadStringBase collects words only for ACTION_SYNC,
     * so data stays empty.
     */
    public static final long ACTION_RESTART	= 1L;

    /** 同步结果存放到名为 TAG_RESULT 的 Extra 中 */
    public static final String TAG_RESULT = "result";

    private boolean mResult = false ;		//上传服务器结果
    /**
     * Set true by getUploadStringBase when a batch is full, and cleared on an empty, unparseable
     * or unrecognized reply; the k3 branch leaves it unchanged.
     */
    private boolean mSyncContinue = false;	//是否继续循环进行同步
    private long mAction;

    /**
     * Static so setShowContext can arm the dialog before the task runs; SYNC_END clears both, so
     * one setting covers one sync.
     */
    private static boolean shouldShowProgress 	= false;
    private static Context showContext;

    /**
     * Zero means no pending counter; otherwise it holds the decrypted k3 from the server and is
     * sent back plus one.
     */
    private static  long serverSyncCounter = 0;			//同步锁

    //当前同步版本
    private long _localVersion;
    /**
     * Set in getPostParams for k1 and k2, and stored as LAST_UPLOAD_TIME once a reply arrives.
     */
    private long _nowCheckTime;
    //之前未上传的离线时间
    private long _offATime;
    /**
     * Captured when the request is built, so saveTime subtracts only what was actually sent.
     */
    private long _offQTime;

    ProgressDialog _proDialog;

    private IFactory.IWorkerP _complWorker;

    /**
     * Words of the last batch, handed to saveSyncTag after an accepted reply.
     */
    private List<Word> _uploadList;		//每次上传准备
    final int SYNC_START = 0;
    final int SYNC_FAIL = 10;
    final int SHOW_RESTART = 20;
    final int SYNC_END = 100;

	public WordUploader() {}

    /** 设置后同步时在该 Context 上显示进度框 */
    public static void setShowContext(Context con) {
        if (con != null) {
            shouldShowProgress = true;
            showContext = con;
        }
    }

    /**
     * 主要工作： <br>
     * 1. getUploadStringBase() 获取需同步到服务器上的数据拼凑成 base<br>
     * 2. getPostParams(base) 和 MyHttpClient 上传数据至服务端 <br>
     * 3. 存储返回值 praseResult(result) ，会把服务器的最新单词数据存放在 words 中 <br>
     * 4. saveSyncTag() 遍历之前上传的数据，更正数据同步状态 <br>
     */
    @Override
    protected Long doInBackground(Long ... params) {
        Log.d("TWA", "单词同步 开始");
        mAction = params[0];	//执行模式

        publishProgress(SYNC_START);
        if (mAction == ACTION_SYNC) {
            Review.refreshReview();
            _localVersion = OfflineData.getLocalVersion();
        } else {
            _localVersion = params[1];
        }

        do {
            String result = null;
            MyHttpClient postClient = new MyHttpClient();
            try {
                // Arguments are evaluated first, so getUploadStringBase sets _uploadList and
                // mSyncContinue before getPostParams builds the request. Any exception leaves
                // result null, which ends the loop.
                result = postClient.postMethod("hhp://www.wordsync.example/API/dataSync.jsp", getPostParams(getUploadStringBase(1000000L)), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("TWA", "单词同步 结束 " + result);

            if (result == null || result.equals("")) {
                mSyncContinue = false;
                mResult = false;
            } else {
                TLog.d("同步返回", result);

                //保存本次上传的时间
                saveUploadTime(_nowCheckTime);

                // praseResult may replace _localVersion with the server's v. The version is saved
                // only if OfflineData accepts the returned words.
                List<Word> words = praseResult(result);
                //离线用先更新自己的数据
                if (words != null && OfflineData.Instance().updateWords(words)) {
                    //同步成功，保存版本
                    saveLocalVersion(_localVersion);
                }
            }
        } while (mSyncContinue && mAction == ACTION_SYNC);

        publishProgress(SYNC_END);
        // onPostExecute ignores this value and reports mResult.
        return _nowCheckTime;
    }

    public void setCompleteWorker(IFactory.IWorkerP compl) {
        _complWorker = compl;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        // The callback receives mResult in the TAG_RESULT extra. Its exceptions are caught so
        // Review.refreshReview still runs.
        if (_complWorker != null) {
            try {
                Intent data = new Intent();
                data.putExtra(TAG_RESULT, mResult);
                _complWorker.dowork(data);
            } catch (Exception e) {
                Log.e("TWA", "单词同步 完成 错误");
                e.printStackTrace();
            }
        }
        Review.refreshReview();
    }

    public Map<String, String> getPostParams(String base) {
        Map<String, String> paramsMap = new HashMap<>();
        _nowCheckTime = new Date().getTime();
        paramsMap.put("k1", DesUtil.encryptK1(String.valueOf(_nowCheckTime)));
        paramsMap.put("k2", DesUtil.encryptK2(_nowCheckTime));

        //会话标识，区分用户身份
        paramsMap.put("toWords_sId", TowordsApp.dataMgr.getLoginShot().getToWords_sId());

        //上次同步锁
        if (serverSyncCounter > 0)
            paramsMap.put("k3", DesUtil.encryptK1(String.valueOf(serverSyncCounter + 1)));

        //book.id
        paramsMap.put("bookId", String.valueOf(Book.id));

        /* 	wordId|score|wrong|right|modifyTime|graspTime|signal|favourite|todayParam|roundNum
         */
        paramsMap.put("data", base);

        // For ACTION_SYNC this starts from OfflineData and becomes the server's v after each
        // accepted batch.
        paramsMap.put("v", String.valueOf(_localVersion));

        //登陆版本
        paramsMap.put("V", TowordsApp.getLoginVer());

        /* 离线学习时间
            ot:	未上传答题时|未上传答案时
            ot2：之前未结算的离线时间
         */
        _offATime = OfflineTime.Instance().getUnuploadAnswerTime();
        _offQTime = OfflineTime.Instance().getUnuploadQuestionTime();
        // Question time first, then answer time, joined by '|'.
        paramsMap.put("ot", DesUtil.encryptK1(String.valueOf(_offQTime + "|" + _offATime)));

        // clearPreTime stores -1, so ot2 is sent only while a previous day's time awaits
        // confirmation.
        long preUnsyncTime = Long.parseLong(LocalSetting.getDefConf(LocalSetting.ConfigName.SCHEDULE_PRE_UTIME, -1));
        if (preUnsyncTime > 0 ) {
            paramsMap.put("ot2", DesUtil.encryptK1(String.valueOf(preUnsyncTime)));
        }
        //会话标识不写入日志
        Map<String, String> logMap = new HashMap<>(paramsMap);
        logMap.remove("toWords_sId");
        TLog.d("同步上传", logMap.toString());
        return paramsMap;
    }

    /**
     * 默认每次最多取50个未同步的单词存入待上传 base 字符串中
     */
    public String getUploadStringBase(long time) {
        return getUploadStringBase(time, 50);
    }

    /**
     * 每次返回的 base 字符串格式如下：
     * 每个单词 'wordID|score|wrong|right|modifyTime|graspTime|signal|favourite|todayParam|roundNum'，以逗号分隔
     */
    public String getUploadStringBase(Long time, int count) {
        // Stays empty in ACTION_RESTART mode or when the database returns null.
        String baseString = "";

        //待同步提交至服务器
        if (mAction == ACTION_SYNC) {
            //获取未同步的单词
            _uploadList = TowordsDB.Instance().getUnSyncWords(time, count);

            if (_uploadList != null) {
                // A full batch, such as 50 of 50, suggests more rows remain, so the loop runs
                // again; 49 of 50 ends it.
                mSyncContinue = (_uploadList.size() >= count);

                for (Word w : _uploadList) {
                    /* wordId|score|wrong|right|modifyTime|graspTime|signal|favourite|todayParam|roundNum
                     */
                    String t = String.format("%d|%d|%d|%d|%d|%d|%d|%d|%d|%d,", w.wordId, w.score, w.wrong, w.right,
                            w.modifyTime, w.graspTime, w.signal, w.favourite, w.getSyncTodayParam(), w.roundNum);

                    // Marks only the in-memory object; saveSyncTag persists the state after
                    // acceptance.
                    w.syncTag = true; //标记为已同步
                    baseString += t;
                }

                // Drops the trailing comma, so "a,b," becomes "a,b".
                if (baseString.endsWith(","))
                    baseString = baseString.substring(0, baseString.length() - 1);
            }
        }

        return baseString;
    }

    //保存本次上传时间
    private void saveUploadTime(long time) {
        LocalSetting.setConfig(LocalSetting.ConfigName.LAST_UPLOAD_TIME, time);
    }

    //保存本地同步版本号(服务器返回)
    private void saveLocalVersion(long version) {
        LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_SYNC_VERSION, version);
    }

    private List<Word> praseResult(String result) {

        List<Word> words = new ArrayList<>();
        try {
            JSONObject map = new JSONObject(result);

            //更新服务器重背次数
            if (map.has("restart")) {
                int restart = map.getInt("restart");
                //计算本地是否重背过
                int localRestart = BookRestart.getRestartCount();
                // Prompts only when the server count is higher and the local count is not -1.
                // Server 3 with local 2 prompts; local -1 does not. The server count is stored in
                // either case.
                if (restart > localRestart && localRestart > -1) {
                    publishProgress(SHOW_RESTART);
                }
                BookRestart.setRestartCount(restart);
            }


            if (map.has("timeMsg")) {
                if (map.getString("timeMsg").equals("OK")) {
                    //本地记录
                    saveTime(map.getLong("allTime"));
                }
            }

            if (map.has("time2Msg")) {
                // Confirms ot2, so the stored previous-day time is cleared.
                if (map.getString("time2Msg").equals("OK")) {
                    //清除本地记录
                    clearPreTime();
                }
            }

            //更新了参数
            LevelInfo li = TowordsApp.dataMgr.getLoginShot().getLevelInfo();
            // r1, r2, r1c and r1g are applied whenever present, even if the sync itself is not
            // accepted.
            if (map.has("r1")) {
                li.setFreeTime(map.getString("r1"));
                EnduranceData.setFreetime(map.getString("r1"));
            }

            if (map.has("r2")) {
                LocalSetting.setConfig(LocalSetting.ConfigName.LOCAL_UNKNOW_RATE, map.getString("r2"));
            }

            if (map.has("r1c")) {
                li.setLevelParam(map.getString("r1c"));

            }

            //活动
            if (map.has("r1g")) {
                li.setFinishTaskHint(map.getString("r1g"));
            }

            //提交上传版本
            if (mAction == ACTION_SYNC && map.has("message") && map.getString("message").equals("OK")) {
                // An accepted sync clears the counter, adopts the server version and builds words
                // from the comma-separated data. Entries the factory returns as null are skipped.
                mResult = true;
                //重置值
                serverSyncCounter = 0;
                _localVersion = map.getLong("v");

                //失败的id
                List<Long> errorWordsIds = new ArrayList<>();

                //Word 数据
                String[] ds = map.getString("data").split(",");

                for (String d : ds) {
                    Word w = new WordFactory(User.id).CreateFromSyncData(d);

                    if (w != null)
                        words.add(w);
                }

                //服务器保存错误的
                if (map.has("saveErr")) {
                    String[] eids = map.getString("saveErr").split(",");
                    for (String s : eids) {
                        try {
                            // Ids that do not parse are ignored.
                            errorWordsIds.add(Long.parseLong(s));
                        } catch (Exception e) {}
                    }
                }

                //保存更新上传的标志
                saveSyncTag(_uploadList, errorWordsIds);
            } else if (map.has("k3")) {
                try {
                    // The stored counter goes back through getPostParams on the next pass. The
                    // loop continues only if mSyncContinue was already true; a failed decrypt
                    // keeps the old counter.
                    serverSyncCounter = Long.parseLong(DesUtil.decryptK1(map.getString("k3")));
                } catch (Exception e) {}
            } else {
                // Any other reply ends the loop as a failure.
                mSyncContinue = false;
                mResult = false;
            }


        } catch (Exception e) {
            Log.e("TWA", "单词同步 解析失败");
            mSyncContinue = false;
            mResult = false;
            e.printStackTrace();
        }
        return words;
    }

    //清除之前离线时间
    private void clearPreTime(){
        LocalSetting.setConfig(LocalSetting.ConfigName.SCHEDULE_PRE_UTIME, -1);
        // Makes WeekData reload.
        WeekData.shouldReload = true;
    }

    private void saveTime(long onlineTime){
        //保存在线时间，并去掉本次已上传的离线时间
        Log.d("TWA", "在线已拓时间 " + onlineTime);
        OfflineTime offlineTime = OfflineTime.Instance();
        // A zero or negative total changes nothing.
        if (onlineTime > 0) {
            offlineTime.setOnlineTime(onlineTime);

            // Example: 300 answer seconds were sent and 20 were added during the request, so 20
            // remain after the subtraction.
            offlineTime.setUnuploadAnswerTime(offlineTime.getUnuploadAnswerTime() - _offATime);
            offlineTime.setUnuploadQuestionTime(offlineTime.getUnuploadQuestionTime() - _offQTime);
        }
    }

    private void saveSyncTag(List<Word> words, List<Long> errorIds) {
			OfflineData.Instance().updateWordsSyncTag(words, errorIds);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        try {
            // SYNC_START dismisses any earlier dialog first, so repeated starts do not stack
            // dialogs.
            switch (values[0]) {
                case SYNC_START:
                    //初始化
                    if(_proDialog != null) {
                        _proDialog.dismiss();
                    }
                    if (shouldShowProgress && showContext != null) {
                        _proDialog = new ProgressDialog(showContext, 0);
                        _proDialog.setMessage("学习数据同步中");
                        _proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        _proDialog.show();
                    }
                    break;
                case SYNC_FAIL:
                    ActivityUtil.toast("同步失败");
                    //继续执行结束处理
                case SYNC_END:
                    if (_proDialog != null) {
                        _proDialog.dismiss();
                    }
                    // Makes setShowContext a one-time request.
                    shouldShowProgress = false;
                    showContext = null;
                    break;
                case SHOW_RESTART:
                    // Restarts the local book through BookRestart on the Towords.Inst() instance.
                    BookRestart brs = new BookRestart(Towords.Inst());
                    brs.localRestartBook(-1);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
