/*
 * Runs the app's main screen: a sliding pane with a menu fragment next to a MainContentFragment,
 * plus launch checks for book upgrades, book and sound downloads, and the plan prompts shown when
 * the window gains focus. Long server jobs share one pattern. showDialog(id) builds a
 * ProgressDialog in onCreateDialog, then onPrepareDialog starts the matching worker thread with
 * one of the Handler fields. Most of those handlers read an int "total" from the message bundle,
 * where 100 means success and other values of 100 or more report another outcome. startQuestion
 * chooses between the online word queue, the offline queue and a blocking word fetch before a
 * study session opens.
 */
package com.brabevel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brabevel.ad.AdHelper;
import com.brabevel.bind.IPunch;
import com.brabevel.bind.Punch;
import com.brabevel.bind.ThirdPartyView;
import com.brabevel.book.Book;
import com.brabevel.book.BookUpdrade;
import com.brabevel.book.ProgressThreadBook;
import com.brabevel.concurrent.ATDownBook;
import com.brabevel.concurrent.LoginThread;
import com.brabevel.concurrent.ProgressThreadChangePlan;
import com.brabevel.concurrent.ProgressThreadModify;
import com.brabevel.concurrent.ProgressThreadRegister;
import com.brabevel.concurrent.ProgressThreadupdate;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.grasp.GraspData;
import com.brabevel.grasp.ProgressThreadGrasp;
import com.brabevel.hd.HDUtil;
import com.brabevel.logs.TDebug;
import com.brabevel.logs.TLog;
import com.brabevel.main.MainContentFragment;
import com.brabevel.main.SlidingMenuFragment;
import com.brabevel.main.SlidingPaneLayout;
import com.brabevel.notification.TNotify;
import com.brabevel.offline.GetWordsTask;
import com.brabevel.offline.WordUploader;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TGate;
import com.brabevel.recite.ReciteActivity;
import com.brabevel.recite.ReciteViewNormal;
import com.brabevel.recite.ReciteViewUnknow;
import com.brabevel.recite.SoundZipDownloader;
import com.brabevel.recite.WordQueue;
import com.brabevel.schedule.SuggestTime;
import com.brabevel.setting.BookListPop;
import com.brabevel.setting.OtherBackground;
import com.brabevel.setting.PlanChangePop;
import com.brabevel.state.TState;
import com.brabevel.task.Task;
import com.brabevel.task.TaskManager;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.BaseUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.IFactory;
import com.brabevel.util.TError;
import com.brabevel.view.DialogHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Map;

/**
 * Also serves as the IPunch callback for the punch field; only onGetBind does any work.
 */
public class Towords extends FragmentActivity implements IPunch {
    public MainContentFragment mainContents;
    public SlidingPaneLayout slidingPane;
    SlidingMenuFragment mSlidMenu;

    private final OtherBackground mOtherWork = new OtherBackground();

    /**
     * Set at the very start of each onCreate, so Inst() returns the most recently created
     * instance, or null before the first one.
     */
    private static Towords mInstant;

    Resources resources;

    private GestureDetector mDetector;
    // State
    UserGuide mUserGuide;
    /**
     * Current offline word fetch; startGetWords reuses it while it is still running and replaces
     * it once it is null or FINISHED.
     */
    private GetWordsTask mGetWorkTask;
    /**
     * Dialog ids for showDialog; each one maps to a ProgressDialog in onCreateDialog and, except
     * INDEX, to a worker thread started in onPrepareDialog.
     */
    final static public int PROGRESS_DIALOG_BOOK = 13;
    final static public int PROGRESS_DIALOG_PLAN = 12;
    final static public int PROGRESS_DIALOG_INDEX = 4;
    final static public int PROGRESS_DIALOG_GRASP = 21;
    /**
     * Static, so it is shared by every instance; startQuestionOffline dismisses and replaces it
     * each time it finds the offline queue empty.
     */
    static ProgressDialog progressDialogOffgetword;
    public static final int PROGRESS_DIALOG_UPDATE = 25;


    public static Towords Inst() {
        return mInstant;
    }

    static ProgressDialog progressDialogGrasp;
    final static int PROGRESS_DIALOG_REGISTER = 10;
    final static int PROGRESS_DIALOG_MODIFYUSER = 27;

    static ProgressDialog progressDialogUpdate;

    /**
     * Worker threads are kept in static fields, one per dialog id; onPrepareDialog overwrites each
     * on every show, except the grasp thread, which is reused while it is non-null.
     */
    static ProgressThreadupdate progressThreadupdate;
    static ProgressDialog progressDialogmodify;
    static ProgressThreadModify progressThreadmodify;
    static ProgressThreadBook progressThreadBook;
    static ProgressThreadChangePlan progressThreadPlan;
    static ProgressThreadRegister progressThreadRegister;
    /**
     * Non-null while a grasp load runs; handlerGrasp resets it on every message so the next
     * PROGRESS_DIALOG_GRASP show can start a fresh thread.
     */
    static ProgressThreadGrasp progressThreadGrasp = null;

    ProgressDialog progressDialogBook;
    ProgressDialog progressDialogPlan;
    ProgressDialog progressDialogIndex;
    ProgressDialog progressDialogRegister;

    public static TextView more = null;

    /**
     * When AppManager.detectReCreate returns true, this method sets up nothing more: no content
     * view, fragments, sliding pane or launch checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Published before super.onCreate, so even a re-created instance that skips the set-up
        // below becomes the one Inst() returns.
        mInstant = this;

        super.onCreate(savedInstanceState);

        // finishAllActivity runs before this instance is added with addActivity, so the instance
        // is registered only after that call.
        AppManager.getInstance().finishAllActivity();
        boolean result = AppManager.getInstance().detectReCreate(this, savedInstanceState);
        if (!result) {
            AppManager.getInstance().addActivity(this);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            Intent intent = getIntent();
            // A launch with isFromLogin set to true skips the Umeng update check; a missing extra
            // counts as false.
            boolean isFromLogin = intent.getBooleanExtra("isFromLogin", false);
            if (!isFromLogin) {
                UmengUpdateAgent.update(this);
            }
            TLog.d("内部版本号", String.valueOf(TowordsApp.INNER_VERSION));
            TLog.d("用户ID", String.valueOf(User.id));
            setContentView(R.layout.index_main);
            mUserGuide = new UserGuide(this);

            mainContents = new MainContentFragment(this);
            resources = getResources();

            // Type 0 (also the default when the extra is missing) and type 1 both run goOn; type 1
            // first sets the no-book guide flag that onWindowFocusChanged reads. Any other value
            // skips goOn, but the menu, notification and ad caching still run.
            int type = intent.getIntExtra("type", 0);

            WordUploader.setShowContext(this);
            if (type == 0) {
                goOn();
            } else if (type == 1) {
                mUserGuide.showNoBook = true;
                goOn();
            }

            // Must follow setContentView, because it looks up R.id.spl_main and fills
            // R.id.leftpane.
            initSlidingMenu();
            TNotify.show(Towords.this);
            AdHelper.cacheAd(this);
        }
    }

    private void initSlidingMenu() {
        mSlidMenu = new SlidingMenuFragment();
        mSlidMenu.setTowords(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.leftpane, mSlidMenu).commit();
        slidingPane = (SlidingPaneLayout) findViewById(R.id.spl_main);
        // Only opening matters here: each time the pane opens, the menu fragment redraws with
        // reflashView.
        slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelOpened(View view) {
                mSlidMenu.reflashView();
            }

            @Override
            public void onPanelClosed(View view) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        TDebug.d("main onResume");
    }

    @Override
    protected void onStart() {
        TDebug.d("main onStart");
        super.onStart();

        // Runs on every start, not only the first, so the main content is re-initialised each time
        // the activity comes back into view.
        mainContents.init();

    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
    }

    /**
     * The upgrade check comes first, but menuStart does not wait, so checkBookAndSound starts at
     * once even while an upgrade dialog is showing.
     */
    private void goOn() {
        menuStart();
        checkBookAndSound();
    }

    /**
     * Any exception from either call is printed and dropped, so a failed check does not reach the
     * caller; handlerBook calls this again after a successful book change.
     */
    public void checkBookAndSound() {
        try {
            TaskManager.runOnSingle(new ATDownBook(this).setParams(0));
            SoundZipDownloader.shouldDown(Towords.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the upgrade only when BookUpdrade.shouldUpgrade is set; when the upgrade completes,
     * goOn runs again, which re-checks the flag and repeats the book and sound check.
     */
    public void menuStart() {
        if (BookUpdrade.shouldUpgrade) {
            new BookUpdrade(Towords.this).setOnComplete(new IFactory.IWorker() {

                @Override
                public void dowork() {
                    goOn();
                }
            }).showUpdrade();
        }
    }

    /**
     * Set while the synchronous part of onWindowFocusChanged runs, so a nested call on the same
     * thread returns early; it is cleared before the background task posts its result.
     */
    private boolean mIsFoucRunning = false;

    /**
     * False whenever HDUtil.isHD is off, so mainContents.towordsHD is read only in HD mode.
     */
    private boolean isReciteing() {
        return HDUtil.isHD && mainContents.towordsHD.isReciteing();
    }

    /**
     * Acts only on gaining focus, and not while already running or during an HD recite session.
     * The order is background work, then the schedule view, then either the no-book guide or a
     * background choice of which prompt to show.
     */
    public void onWindowFocusChanged(boolean hasFouc) {
        if (hasFouc && !mIsFoucRunning && !isReciteing()) {
            mIsFoucRunning = true;
            if (mOtherWork != null) {
                mOtherWork.doJob();
            }
            mainContents.mSchedule.setScheduleView(true);
            if (mUserGuide.showNoBook) {
                mUserGuide.noBook();
            } else {
                // doInBackground returns a code and onPostExecute acts on it: 0 starts the guide
                // task, 1 shows the endurance level pop, 2 opens the plan-date dialog for the
                // active book, and 3 or 10 do nothing.
                TaskManager.runOnSingle(new Task() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // With no plan date: a negative getRealUnknowRate, while the guide task is
                        // not yet shown and canShowTask is true, gives 0; failing that,
                        // EnduranceData.isOn gives 1, and anything else gives 2.
                        if (Book.planDateText.equals("")) {
                            if (SuggestTime.Instant().getRealUnknowRate() < 0
                                    && !mUserGuide.isShownTask() && mUserGuide.canShowTask()) {
                                return 0;
                            } else if (EnduranceData.isOn) {
                                return 1;
                            } else {
                                return 2;
                            }
                        } else {

                            // With a plan date, the result is 3 when BaseUtil.compareDate is false
                            // and 10 otherwise; both fall to the default case.
                            if (!BaseUtil.compareDate(Book.planDateText)) {
                                return 3;
                            }
                        }
                        return 10;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        switch ((Integer) result) {
                            case 0:
                                // The UserGuide.isOn guard keeps a second result from restarting
                                // the guide. NOW_TASK 1 is what makes startQuestionOnline and
                                // handlerPlan route to the guide, and the word queue is emptied
                                // first.
                                if (!UserGuide.isOn) {
                                    UserGuide.isOn = true;
                                    mUserGuide.isShownTask();
                                    mUserGuide.NOW_TASK = 1;
                                    WordQueue.Instant().clear();
                                }
                                break;
                            case 1:
                                if (EnduranceData.canShownLevelPop()) {
                                    EnduranceData.showLevelPop(Towords.this);
                                }
                                break;
                            case 2:
                                new PlanChangePop(Towords.this).dialogDate(null,
                                        TowordsApp.dataMgr.getActivateBookShot().getNameZh(), false);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            // In HD mode the pane is forced open and locked, which is why the back key and
            // loadReportView never close it there.
            if (HDUtil.isHD) {
                slidingPane.openPane();
                slidingPane.setCanSlide(false);
            }
            mIsFoucRunning = false;
        }
    }

    /**
     * Synchronous: the index dialog is shown, the schedule is updated on this thread, and the
     * dialog is removed. PROGRESS_DIALOG_INDEX has no worker in onPrepareDialog, and a failed
     * update is only logged.
     */
    private void initScheduleView() {
        showDialog(PROGRESS_DIALOG_INDEX);
        try {
            mainContents.mSchedule.updateView();
        } catch (Exception e) {
            Log.e("TWA", "进度显示 失败");
        }
        removeDialog(PROGRESS_DIALOG_INDEX);
    }

    /**
     * On phones the pane closes first so the report page is visible; in HD mode it stays open.
     */
    public void loadReportView() {
        if (!HDUtil.isHD) {
            slidingPane.closePane();
        }
        mainContents.setCurrentPage(MainContentFragment.INDEX_REPORT);
    }

    public void showPlanSetPop() {
        mainContents.mSchedule.endurance.showPlanSetPop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the keys it handles. For example, MENU on a phone opens the pane, but in HD
     * mode MENU fails the first test and, since it is not BACK, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_MENU && !HDUtil.isHD) {
            slidingPane.openPane();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            askShutdown();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 显示推送
     */
    public void notifyWeb() {
        new AlertDialog.Builder(Towords.this)
                .setCancelable(false)
                .setTitle("拓词通知")
                .setMessage(Constants.notifyStr)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog cannot be cancelled, so this button is the only way out and
                        // the only place shown here that clears the web notice flag.
                        Constants.webNotify = false;
                    }
                }).setCancelable(false).show();
    }

    /**
     * On a phone, back first closes an open pane; only a back with the pane closed, or any back in
     * HD mode, asks to shut down.
     */
    private void askShutdown() {
        if (slidingPane.isOpen() && !HDUtil.isHD) {
            slidingPane.closePane();
        } else {
            DialogHelper.askShutdown(this);
        }
    }

    // 登陆watchDog
    final Handler handlerLogin = new Handler() {
        // Result of the LoginThread started by showReLogin: any total of 100 or more triggers a
        // sound-file check with argument 3, and exactly 100 also leaves offline mode.
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            if (total >= 100) {// 执行成功
                WordQueue.Instant().checkSoundFile(3);
                if (total == 100) {
                    LocalSetting.offlineMode = false;
                }
            }
        }
    };

    /**
     * Book change result. 100 resets guide and task progress, reloads data, reruns the book and
     * sound check and shows the refreshed schedule. 102 reports no access to the course. Any other
     * finished code toasts the bundled TError, if present, and reopens the book list. Totals under
     * 100 leave the dialog up.
     */
    final Handler handlerBook = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");

            if (total >= 100) {// 执行成功
                if (total == 100) {
                    UserGuide.isOn = false;
                    ReciteViewUnknow.sTaskProgress = 0;
                    UserGuide.logEvent("B009_FinishSelectBookAlert");
                    TowordsApp.reloadAfterBook();
                    checkBookAndSound();
                    GraspData.firstGetGrasp = true;
                    mainContents.setCurrentPage(MainContentFragment.INDEX_SCHEDULE);
                    mainContents.mSchedule.updateView();
                    mainContents.mSchedule.resetAndUpdateLearnInfo();
                } else if (total == 102) {
                    ActivityUtil.toast("您对本课程无权限");
                } else {
                    TError t = (TError) msg.getData().getSerializable("message");
                    if (t != null) {
                        t.toast();
                    }
                    new BookListPop(Towords.this, mChangeBookListener).setCanClose(BookListPop.lastCancelable).show();
                }
                removeDialog(PROGRESS_DIALOG_BOOK);
            }
        }
    };
    /**
     * Plan save result: 100 shows the suggestion when the guide is on task 1, and 199 starts a
     * re-login through timeOut. The dialog is removed on every message, whatever the total.
     */
    final Handler handlerPlan = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");

            if (total >= 100) {// 执行成功
                if (total == 100) {
                    if (mUserGuide.NOW_TASK == 1) {
                        mUserGuide.showSuggest();
                    }
                } else if (total == 199) {
                    timeOut();
                }
            }
            removeDialog(PROGRESS_DIALOG_PLAN);
        }
    };
    /**
     * Register result: for any total of 100 or more, the dialog closes and either the welcome
     * string (100) or the bundle's mess text is shown; lower totals change nothing.
     */
    final Handler handlerRegister = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            String mess = msg.getData().getString("mess");
            if (total >= 100) {// 执行成功
                removeDialog(PROGRESS_DIALOG_REGISTER);
                if (total == 100) {
                    ActivityUtil.toast((String) getResources().getText(R.string.welcome));
                } else {
                    ActivityUtil.toast(mess);
                }
            }
        }
    };
    /**
     * Modify result: whatever the total, the dialog closes and the bundle's mess text is shown.
     */
    final Handler handlerModify = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData().getInt("total");
            String mess = msg.getData().getString("mess");

            removeDialog(PROGRESS_DIALOG_MODIFYUSER);

            ActivityUtil.toast(mess);
        }
    };
    /**
     * Grasp load result: only exactly 100 refreshes the grasp list and closes the dialog.
     */
    final Handler handlerGrasp = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");

            msg.getData().getLongArray("words");
            msg.getData().getString("date");

            if (total >= 100) {// 执行成功
                if (total == 100) {
                    GraspData.updateListDatas();
                    mainContents.mGraspPageView.updateWordsList();
                    removeDialog(PROGRESS_DIALOG_GRASP);
                }
            }

            // Cleared on every message, success or not, so the guard in onPrepareDialog lets the
            // next show start a new thread.
            progressThreadGrasp = null;
        }
    };

    /**
     * Sync result: each message closes the dialog. 100 reports success, 102 a failed
     * initialisation, and any other total, including values under 100, a failed sync.
     */
    final Handler handlerUpdate = new Handler() {
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");

            if (total == 100) {// 执行成功
                removeDialog(PROGRESS_DIALOG_UPDATE);
                ActivityUtil.toast("数据同步成功");
            } else if (total == 102) {
                removeDialog(PROGRESS_DIALOG_UPDATE);
                ActivityUtil.toast("数据初始化失败");
            } else {
                // 同步失败显示友好提示
                removeDialog(PROGRESS_DIALOG_UPDATE);
                ActivityUtil.toast("数据同步失败");
            }
        }
    };

    private void timeOut() {
        showReLogin();
    }

    /**
     * Starts a new LoginThread on each call; its outcome arrives on handlerLogin.
     */
    public void showReLogin() {
        LoginThread loginThread = new LoginThread(handlerLogin);
        loginThread.start();
    }


    /**
     * Maps a result code to a toast. Each test is a separate if on a distinct code, so at most one
     * matches, and an unlisted code keeps the default login-failure text. Codes 101 and 123 share
     * one message.
     */
    public void showErr(int num) {
        String txt = "登录失败，请检查email、密码是否正确";// 默认登录失败
        if (num == 101) {
            txt = "登陆失败，你的网络似乎不太稳定，请重新尝试登陆";
        }
        if (num == 102) {
            txt = "无法获取用户信息";
        }
        if (num == 103) {
            txt = "登陆名不能为空";
        }
        if (num == 104) {
            txt = "密码不能为空";
        }
        if (num == 111) {
            txt = "下载失败，请稍后重试";
        }
        if (num == 112) {
            txt = "解压失败";
        }
        if (num == 0) {
            txt = "预留功能，请等待下一版本";
        }
        if (num == 1) {
            txt = "未检测到SD卡";
        }
        if (num == 121) {
            txt = "请选择要下载的口音";
        }
        if (num == 301) {
            txt = "无法获取文件大小";
        }
        if (num == 302) {
            // Twice the download size in MiB, then plus 10 percent, cut to a whole number: a 50
            // MiB file gives 100, then 110.
            int neededMb = (int) Math.ceil(Constants.downloadFileSize * 2 / 1024 / 1024);
            neededMb = (int) (neededMb * 1.1);
            txt = "SD卡容量不足\n至少需要" + (neededMb) + "M空间";
        }
        if (num == 303) {
            txt = "取消下载";
        }
        if (num == 305) {
            txt = "取消解压缩";
        }
        if (num == 105) {
            txt = "单词解析失败";
        }
        if (num == 999) {
            txt = "请先付款再使用";
        }
        if (num == 123) {
            txt = "登陆失败，你的网络似乎不太稳定，请重新尝试登陆";
        }
        if (num == 124) {
            txt = "取词失败，你的网络似乎不太稳定，请重新尝试取词";
        }

        ActivityUtil.toast(txt);
    }

    /**
     * Passed to each BookListPop opened here; choosing a book shows PROGRESS_DIALOG_BOOK, which
     * starts ProgressThreadBook in onPrepareDialog.
     */
    public BookListPop.ChangeBookListener mChangeBookListener = new BookListPop.ChangeBookListener() {
        @Override
        public void OnBookChanged() {
            showDialog(PROGRESS_DIALOG_BOOK);
        }
    };

    /**
     * The framework calls this on every showDialog, after onCreateDialog on the first show, so
     * each show of an id starts a new worker. Ids without a case here, such as
     * PROGRESS_DIALOG_INDEX, start nothing.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case PROGRESS_DIALOG_BOOK:
                progressThreadBook = new ProgressThreadBook(handlerBook, Towords.this);
                progressThreadBook.start();
                break;
            case PROGRESS_DIALOG_PLAN:
                progressThreadPlan = new ProgressThreadChangePlan(handlerPlan);
                progressThreadPlan.start();
                break;
            case PROGRESS_DIALOG_REGISTER:
                progressThreadRegister = new ProgressThreadRegister(handlerRegister);
                progressThreadRegister.start();
                break;
            case PROGRESS_DIALOG_MODIFYUSER:
                progressThreadmodify = new ProgressThreadModify(handlerModify);
                progressThreadmodify.start();
                break;
            case PROGRESS_DIALOG_GRASP:
                // The grasp thread starts only when none is recorded, so showing the dialog again
                // while one runs adds no second thread; the break inside the block still leaves
                // the switch.
                synchronized (Towords.this) {
                    if (progressThreadGrasp == null) {
                        progressThreadGrasp = new ProgressThreadGrasp(handlerGrasp, Towords.this);
                        progressThreadGrasp.start();
                    }
                    break;
                }
            case PROGRESS_DIALOG_UPDATE:
                progressThreadupdate = new ProgressThreadupdate(handlerUpdate);
                progressThreadupdate.start();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the dialog the first time an id is shown, and the framework keeps it until
     * removeDialog. The handlers' removeDialog calls therefore make the next show build a fresh
     * one. An unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog = null;

        switch (id) {
            case PROGRESS_DIALOG_BOOK:
                progressDialogBook = new ProgressDialog(Towords.this);
                progressDialogBook.setMessage("准备课程...");
                progressDialog = progressDialogBook;
                break;
            case PROGRESS_DIALOG_PLAN:
                progressDialogPlan = new ProgressDialog(Towords.this);
                progressDialogPlan.setMessage("保存计划日期...");
                progressDialog = progressDialogPlan;
                break;
            case PROGRESS_DIALOG_INDEX:
                progressDialogIndex = new ProgressDialog(Towords.this);
                progressDialogIndex.setMessage("更新学习信息");
                progressDialog = progressDialogIndex;
                break;
            case PROGRESS_DIALOG_REGISTER:
                progressDialogRegister = new ProgressDialog(Towords.this);
                progressDialogRegister.setMessage("注册...");
                progressDialog = progressDialogRegister;
                break;
            case PROGRESS_DIALOG_MODIFYUSER:
                progressDialogmodify = new ProgressDialog(Towords.this);
                progressDialogmodify.setMessage("修改中...");
                progressDialog = progressDialogmodify;
                break;
            case PROGRESS_DIALOG_GRASP:
                progressDialogGrasp = new ProgressDialog(Towords.this);
                progressDialogGrasp.setMessage("加载中...");
                progressDialog = progressDialogGrasp;
                break;
            case PROGRESS_DIALOG_UPDATE:
                progressDialogUpdate = new ProgressDialog(Towords.this);
                progressDialogUpdate.setMessage("同步数据....");
                progressDialog = progressDialogUpdate;
                break;
        }
        return progressDialog;
    }

    /**
     * 统计
     *
     * @param event
     */
    public void Statistical(String event) {
        MobclickAgent.onEvent(this, event);
    }

    /**
     * 判断是该启动联网背单词，还是离线背单词
     */
    public void startQuestion(boolean checkDate) {

        //检查状态
        if (TState.getStateChanged() != 0 && !checkDate) {
            // Reached when TState reports a change and checkDate is false: the state dialog is
            // shown instead of a session. Passing true skips this check.
            TState.dialogState(this);
            return;
        }

        // Online only when not in offline mode, the localTowords gate is off and online words are
        // queued; else the local queue is filled first (its first answer fetches the online words).
        if (!LocalSetting.offlineMode && !TGate.getValue("localTowords") && WordQueue.Instant().sizeOnline() > 0) {
            startQuestionOnline();
        } else {
            startQuestionOffline();
        }
    }

    /**
     * 让用户开始背单词，在线模式
     */
    public void startQuestionOnline() {
        // 如果用户引导打开
        if (UserGuide.isOn && mUserGuide.NOW_TASK == 1) {
            // While the guide is on task 1, the guide's recite page takes the place of the real
            // session.
            mUserGuide.showRecitePage();
            return;
        }

        if (HDUtil.isHD) { // 平板直接加载，默认起始页
            mainContents.towordsHD.startQuestionOnline();
        } else {
            // On phones, ReciteActivity opens with request code ReciteViewNormal.CODE; its result
            // comes back through onActivityResult to mainContents.
            Intent intent = new Intent(Towords.this, ReciteActivity.class);
            intent.putExtra("type", "normal");
            startActivityForResult(intent, ReciteViewNormal.CODE);
        }

    }

    /**
     * Starts a GetWordsTask only when none exists or the last one has finished, so a call during a
     * fetch attaches to the running task. With showprogress, the callback below is set on
     * whichever task is current.
     */
    private void startGetWords(boolean showprogress) {
        if (mGetWorkTask == null || mGetWorkTask.getStatus() == AsyncTask.Status.FINISHED) {
            mGetWorkTask = new GetWordsTask();
            mGetWorkTask.execute();

        }

        if (showprogress) {
            mGetWorkTask.setOnComplete(new IFactory.IWorker() {

                @Override
                public void dowork() {
                    // Acts only when the fetch dialog exists, and dismisses it before any restart
                    // so that startQuestion can show a new one.
                    if (progressDialogOffgetword != null) {
                        progressDialogOffgetword.dismiss();
                        // Runs the whole check again once the fetch queued words or changed the
                        // state (the course's end); a fetch that did neither leaves the user on
                        // this screen instead of starting another (this task still reads as
                        // running until its onPostExecute returns, so it is not reused).
                        mGetWorkTask = null;
                        if (WordQueue.Instant().sizeOffline() > 0 || TState.getStateChanged() != 0)
                            startQuestion(false);
                    }

                }
            });
        }
    }

    /**
     * 让用户开始背单词，离线模式
     */
    public void startQuestionOffline() {
        // An empty offline queue leads to a blocking dialog that cannot be cancelled plus a fetch;
        // a non-empty queue goes straight to startQuestionOnline.
        if (WordQueue.Instant().sizeOffline() == 0) {
            // Under GetWordsTask.LOCK, any earlier dialog is dismissed before the new one is
            // stored, so only one fetch dialog stays on screen.
            synchronized (GetWordsTask.LOCK) {
                if (progressDialogOffgetword != null) {
                    progressDialogOffgetword.dismiss();
                }
                progressDialogOffgetword = new ProgressDialog(Towords.this);
                progressDialogOffgetword.setMessage("正在为你准备课程，请稍候……");
                progressDialogOffgetword.setCancelable(false);
                progressDialogOffgetword.show();
            }
            startGetWords(true);
        } else {
            // 转到在线
            startQuestionOnline();
        }
    }

    /**
     * For every request code, results go first to ThirdPartyView and then to mainContents.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ThirdPartyView.onActivityResult(requestCode, resultCode, data);
        mainContents.onActivityResult(requestCode, resultCode, data);
    }


    public void showEndureancePop(int newLevelId) {
        mainContents.showEndureancePop(newLevelId);
    }

    /**
     * Bind parameters received through IPunch are passed straight to punch.goSNS; the other two
     * callbacks do nothing.
     */
    @Override
    public void onGetBind(Map paras) {
        punch.goSNS(paras);
    }

    @Override
    public void onBindComplete() {

    }

    @Override
    public void onPushComplete(boolean pushSuccess) {

    }

    /**
     * Built with this activity when the instance is constructed, before onCreate runs.
     */
    public Punch punch = new Punch(this).setContext(Towords.this);

    /**
     * Returns the pane's own result for the close request.
     */
    public boolean closePane() {
        return slidingPane.closePane();
    }
}
