/*
 * Drives the daily check-in share: static helpers use stored settings and study time to decide
 * whether a check-in is due, and an instance, given an IPunch listener and then an Activity
 * through setContext, shows a prompt or an edit popup prefilled with generated text. The static
 * bind and publish flags are shared by every instance; initPunchAccountState seeds them from the
 * login data, the popup's site buttons toggle them, and handlerBind sets them after a binding
 * attempt. toPublish sends the edited text to the chosen sites on a background thread, then
 * reports on the UI thread through onPushComplete. setContext must come before any dialog method,
 * since each one uses mActivity.
 */
package com.brabevel.bind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.book.Book;
import com.brabevel.concurrent.ProgressThreadBindSNS;
import com.brabevel.endurance.EnduranceData;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.http.RequestProxy;
import com.brabevel.http.TUrl;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.offline.OfflineData;
import com.brabevel.offline.OfflineTime;
import com.brabevel.perference.LocalSetting;
import com.brabevel.schedule.Schedule;
import com.brabevel.schedule.SuggestTime;
import com.brabevel.user.User;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.NoChoiceWebView;
import com.brabevel.util.OfflineUtil;
import com.brabevel.util.TPop;
import com.brabevel.view.DiamondToast;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.ParseException;

public class Punch {
	/**
	 * Fixed opening phrases; getRandomContent only ever draws from indexes 1 to 14 of these 15
	 * entries.
	 */
	public static final String[] statements = {
			"生当作人杰，死要背单词。",
			"人生自古谁无死，留取丹心背单词。",
			"身无彩凤双飞翼，心有灵犀背单词。",
			"君子坦荡荡，小人背单词。",
			"举头望明月，低头背单词。",
			"少壮不努力，老大背单词。",
			"在天愿作比翼鸟，在地愿意背单词。",
			"春眠不觉晓，处处背单词。",
			"采菊东篱下，悠然背单詞。",
			"怅寥阔，问苍茫大地，谁背单词。",
			"叽叽复叽叽，木兰背单词。",
			"相濡以沫，不如相背于单词。",
			"我本将心向明月，奈何明月背单词。",
			"垂死病中惊坐起，今天忘了背单词！",
			"秋水共长天一色，口水与单词齐飞。"
	};
	private Activity mActivity;
	private IPunch mListener;
	/**
	 * Publish flags shared by every instance; toPublish reads them to build bindFrom, and the
	 * popup lets the user flip one only while the matching bind flag is set.
	 */
	public static boolean weiboPublish = false; 
	public static boolean renrenPublish = false;
	public static boolean qzonePublish = false;
	public static boolean qweiboPublish = false;
	
	/**
	 * One QQ bind flag covers both the qzone and the qweibo buttons.
	 */
	public static boolean qqBind = false;
	public static boolean weiboBind = false;
	public static boolean renrenBind = false;
	
	/**
	 * forPunch is set when a check-in editor or share is opened; remPunch and punchTime record a
	 * choice to check in later, and remPunch is cleared once publishing starts.
	 */
	public static boolean forPunch = false;
	public static boolean remPunch = false;
	public static long punchTime = 0;

	/**
	 * True when the stored last check-in time (0 if never stored) lies before the start of today,
	 * so a check-in made yesterday evening still counts as not done.
	 */
	public static boolean isNotPunched() {
		long lastTime = Long
				.parseLong(LocalSetting.getDefConf(
						LocalSetting.ConfigName.LAST_PUNCH_DATE, 0));
		return lastTime < DateUtil.getTodayTime().getTime();
	}
	
	/**
	 * Stores the current time in milliseconds, which isNotPunched compares against the start of
	 * today.
	 */
	public static void setPunched() {
		LocalSetting.setConfig(LocalSetting.ConfigName.LAST_PUNCH_DATE, (new Date()).getTime());
	}
	
	/**
	 * True only when a positive suggested time exists and the total offline time divided by 1000
	 * reaches it: a total of 600000 against 600 gives 600 >= 600, true, while 599999 gives 599,
	 * false.
	 */
	public static boolean canPunch() {
		return SuggestTime.Instant().getTime(false) > 0 && OfflineTime.Instance().getTotalTime() > 0 &&
				OfflineTime.Instance().getTotalTime() / 1000 >= SuggestTime.Instant().getTime(false);  
	}
	
	private ImageView weiboShare;
	private ImageView renrenShare;
	private ImageView qzoneShare;
	private ImageView qweiboShare;
	private ProgressDialog mProgress;
	private EditText mEditer;
	private TextView mRemainTextHint;
	private TPop mPop;

	public Punch(IPunch p) {
		mListener = p;
	}
	
	/**
	 * Text of exactly two double-quote characters means unbound; anything else marks the account
	 * bound and turns its publish flags on. An unbound result clears only the bind flag and leaves
	 * the publish flags as they were.
	 */
	public static void initPunchAccountState() throws ParseException {
		String bindQQMsg = TowordsApp.dataMgr.getLoginShot().getBindQQ().toString();
		String bindWeiboMsg= TowordsApp.dataMgr.getLoginShot().getBindWeibo().toString();
		String bindRenrenMsg =TowordsApp.dataMgr.getLoginShot().getBindRenRen().toString();
		
		if(!bindQQMsg.trim().equals("\"\"")){
			qqBind = true;
			qzonePublish = true;
			qweiboPublish = true;
		}else{
			qqBind = false;
		}
		
		if(!bindWeiboMsg.trim().equals("\"\"")){
			weiboBind = true;
			weiboPublish = true;
		}else{
			weiboBind = false;
		}
		
		if(!bindRenrenMsg.trim().equals("\"\"")){
			renrenBind = true;
			renrenPublish = true;
		}else{
			renrenBind = false;
		}
		
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public Punch setContext(Activity c) {
		mActivity = c;
		return this;
	}
	/**
	 * 显示打卡
	 */
	public void showPunch() {
		// Not cancelable, so the user must choose either now, which opens the editor with
		// generated text, or later, which records the time and sets remPunch.
		new AlertDialog.Builder(mActivity).setCancelable(false)
		.setTitle("打卡提示").setPositiveButton("现在打卡",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					forPunch = true;
					showPunchPop(genContent());
				}
			}).setNegativeButton("稍后打卡",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							punchTime = System.currentTimeMillis();
							remPunch = true;
						}
					}).show();
		
		
	}
	
	/**
	 * Builds the course-completion message from a random phrase, the recite day count, the book
	 * name and its word count, then opens the same editor.
	 */
	public void showCompletePunch() {
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		String name = bookShot.getNameZh();
		long wordCount = bookShot.getWordCount();
		
		String c = String.format("%s经过%d天惊天地泣鬼神的努力，我已搞定“%s”课程，"+
				"%d个单词全部掌握，我要为自己鼓掌，喝彩！一起去拓词：hhp://share.example/go.html", 
				getRandomContent(), Schedule.getReciteDayCount(), name, wordCount);
		
		showPunchPop(c);
	}

	/**
	 * Uses the Share dialog instead of the edit popup, but still sets forPunch.
	 */
	public void showDayPunch() {
		forPunch = true;
		Share s = new Share(mActivity, Share.SHARE_TYPE_PUNCH);
		s.show();
	}

	/**
	 * A new TPop is made on each call and kept in mPop, which setButton and the publish callback
	 * both rely on.
	 */
	private void showPunchPop(String content) {
		mPop = TPop.make(mActivity, 0);
		View v = mPop.getLayoutInflater().inflate(R.layout.sign, null);
		mPop.setTitle("打卡");
		mPop.setView(v);
		mRemainTextHint = (TextView)mPop.findViewById(R.id.remain_text_count);
		mEditer = (EditText)mPop.findViewById(R.id.content);
		mEditer.setText(content);
		mEditer.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Remaining count is 140 minus the current length: 100 characters shows "+40字",
				// and past 140 it goes negative, e.g. "+-5字" at 145.
				mRemainTextHint.setText(String.format("+%d字", 140 - mEditer.getText().length()));
			}
		});
		// Sets the hint once for the prefilled text, because the watcher fires only on later
		// edits.
		mRemainTextHint.setText(String.format("+%d字", 140 - mEditer.getText().length()));
		setButton();
		mPop.show();
	}

	/**
	 * Joins a phrase, the book name, the plan time in whole minutes (integer division, so 150
	 * becomes 2) and today's learnt and grasped counts for the current user and book.
	 */
	private String genContent() {
		ActivateBookShot activateBookShot = TowordsApp.dataMgr.getActivateBookShot();
		String bookName=activateBookShot.getNameZh();
		
		String tcontents=getRandomContent();
		String stime=(EnduranceData.planTime() / 60) + "分钟";
		
		int learntCount=OfflineData.Instance(User.id,Book.id).getTodayLeantNum();
		int graspedCount=OfflineData.Instance(User.id,Book.id).getTodayGraspNum();
		
		return tcontents+"我在背《"+bookName+"》, 今天任务拓时"+
				stime+"，任务圆满完成。学习"+learntCount+"，掌握"+graspedCount+"。\n去拓词：hhp://share.example/go.html";
	}

	private String getRandomContent() {
		// For r in [0, 1), 1 + (int)(14.0 * r) yields 1 to 14; r = 0.99 gives 1 + 13 = 14.
		return statements[1 + (int)(14.0 * Math.random())];
	}

	/**
	 * Does nothing until showPunchPop has set mPop; handlerBind also calls it to repaint the icons
	 * after a binding.
	 */
	private void setButton() {
		if (mPop != null) {
			weiboShare = (ImageView)mPop.findViewById(R.id.signWeibo);
			renrenShare = (ImageView)mPop.findViewById(R.id.signRenren);
			qzoneShare = (ImageView)mPop.findViewById(R.id.signQzone);
			qweiboShare= (ImageView)mPop.findViewById(R.id.signQweibo);
			if (weiboPublish) {
				weiboShare.setImageResource(R.drawable.sweiboon);
			} else {
				weiboShare.setImageResource(R.drawable.sweibooff);
			}
			if (renrenPublish) {
				renrenShare.setImageResource(R.drawable.srenrenon);
			} else {
				renrenShare.setImageResource(R.drawable.srenrenoff);
			}
			if (qzonePublish) {
				qzoneShare.setImageResource(R.drawable.sqzoneon);
			} else {
				qzoneShare.setImageResource(R.drawable.sqzoneoff);
			}
			if (qweiboPublish) {
				qweiboShare.setImageResource(R.drawable.sqqweiboon);
			} else {
				qweiboShare.setImageResource(R.drawable.sqqweibooff);
			}
			// A tap on a bound site flips its publish flag and icon; on an unbound site it opens
			// the third-party binding view, whose result later comes back through handlerBind.
			weiboShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (weiboBind) {
						weiboPublish = !weiboPublish ? true : false;
						if (weiboPublish) {
							weiboShare.setImageResource(R.drawable.sweiboon);
						} else {
							weiboShare.setImageResource(R.drawable.sweibooff);
						}
					} else {
						new ThirdPartyView(mActivity, ThirdPartyView.Type.WEIBO, false);
					}
				}
			});
			renrenShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (renrenBind) {
						renrenPublish = !renrenPublish ? true : false;
						if (renrenPublish) {
							renrenShare.setImageResource(R.drawable.srenrenon);
						} else {
							renrenShare.setImageResource(R.drawable.srenrenoff);
						}
					} else {
						new ThirdPartyView(mActivity, ThirdPartyView.Type.RENREN, false);
					}
				}
			});
			qweiboShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (qqBind) {
						qweiboPublish = !qweiboPublish ? true : false;
						if (qweiboPublish) {
							qweiboShare.setImageResource(R.drawable.sqqweiboon);
						} else {
							qweiboShare.setImageResource(R.drawable.sqqweibooff);
						}
					} else {
						new ThirdPartyView(mActivity, ThirdPartyView.Type.QQ, false);
					}
				}
			});
			// Shares qqBind with the qweibo button but flips its own flag.
			qzoneShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (qqBind) {
						qzonePublish = !qzonePublish ? true : false;
						if (qzonePublish) {	
							qzoneShare.setImageResource(R.drawable.sqzoneon);
						} else {
							qzoneShare.setImageResource(R.drawable.sqzoneoff);
						}
					} else {
						new ThirdPartyView(mActivity, ThirdPartyView.Type.QQ, false);
					}
				}
			});
			
			ImageView toPublish = (ImageView)mPop.findViewById(R.id.btn_right);
			toPublish.setImageResource(R.drawable.share_card_btn);
			toPublish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At least one publish flag must be on; otherwise a toast asks for a site and
					// nothing is sent.
					if (!qzonePublish && !qweiboPublish && !weiboPublish && !renrenPublish) {
						ActivityUtil.toast("请选择要打卡的站点");
					} else {
						toPublish(mEditer.getText().toString());
						// The day is marked done as soon as the request starts, before the server
						// replies.
						setPunched();
						remPunch = false;
						MobclickAgent.onEvent(mActivity, "PunchCard");
					}	
				}
			});
		}
	}

	public void toPublish(String pmsg) {	
		// The spinner is built once and reused on later calls.
		if (null == mProgress) {
			mProgress = new ProgressDialog(mActivity);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setCancelable(false);
			mProgress.setMessage("分享中");
		}
		mProgress.show();
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("access_token", "00000000000000000000000000000000");
		paras.put("feedType", "1");
		paras.put("bookId", Book.id + "");
		// The message is URL-encoded before it goes into the parameters.
		paras.put("msg", URLEncoder.encode(pmsg));
		// Joins the enabled sites with commas in a fixed order: weibo and qzone on gives
		// "weibo.com,qzone.com", and no flag on gives an empty string.
		String from = "";
		if (weiboPublish) {
			from = "weibo.com";
		}
		if (renrenPublish) {
			if (!from.equals("")) {
				from += ",renren.com";
			} else {
				from = "renren.com";
			}
		}
		if (qzonePublish) {
			if (!from.equals("")) {
				from += ",qzone.com";
			} else {
				from = "qzone.com";
			}
		}
		if (qweiboPublish) {
			if (!from.equals("")) {
				from += ",qq.com";
			} else {
				from = "qq.com";
			}
		}
		paras.put("bindFrom", from);
		// The requests run off the UI thread; what they show is shown back on it.
		new Thread() {
			@Override
			public void run() {
				RequestProxy rp = new RequestProxy();
				// Request type 17 with these parameters; the reply is parsed as JSON and its "msg"
				// field decides the outcome.
				String s = rp.processTowordsRequest(17, null, paras);
				boolean result = false;
				String failMsg = null;
				long count = 0;
				try {
					JSONObject jo = new JSONObject(s);
					String msg = jo.getString("msg");
					// A msg other than OK is shown as a toast as it stands; OK marks success.
					if (!msg.equals("OK")) {
						failMsg = msg;
					} else {
						result = true;
						// The date-string cookie limits the bonus to the first successful publish
						// of each calendar day; a second one that day keeps count at 0, so no
						// diamond toast appears.
						String lastPunchDate = OfflineUtil.getCookie("Punch_Date");
						String punchDate = DateUtil.getDateString((new Date()).getTime(), false);
						if (!punchDate.equals(lastPunchDate)) {
							OfflineUtil.setCookie("Punch_Date", punchDate);
							count = RechargeUtils.bonusDiamond(RechargeUtils.BONUS_TYPE_PUNCH, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("punchError", e.getMessage());
				}
				// Copied into finals so the UI-thread runnable can read them.
				final boolean published = result;
				final String shownMsg = failMsg;
				final long bonus = count;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (shownMsg != null) {
							ActivityUtil.toast(shownMsg);
						}
						if (bonus > 0) {
							DiamondToast.show(mActivity, String.format(" +%d", bonus));
						}
						mProgress.dismiss();
						if (mPop != null) {
							mPop.dismiss();
						}
						if (null != mListener) {
							mListener.onPushComplete(published);
						}
					}
				});
			}
		}.start();
	}
	
	
	/**
	 * ProgressThreadBindSNS runs the binding request on a new thread and reports through
	 * handlerBind.
	 */
	public void goSNS(Map paras) {
		new Thread(new ProgressThreadBindSNS(handlerBind, paras)).start();
	}
	
	/**
	 * Built with the looper of the thread that constructs this Punch, so handleMessage runs on
	 * that thread.
	 */
	final Handler handlerBind = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("bindResult", Constants.bindFrom + " " + msg);
			int total = msg.getData().getInt("total");
			ThirdPartyView.dismissWaitDialog();
			// total 100 is success: the site named in Constants.bindFrom becomes bound and its
			// publish flags go on; 301 opens the binding help page; any other value shows the msg
			// from the data.
			if (total == 100) {
				if (Constants.bindFrom.equals("qq.com")) {
					qqBind = true;
					qweiboPublish = true;
					qzonePublish = true;
				} else if (Constants.bindFrom.equals("weibo.com")) {
					weiboBind = true;
					weiboPublish = true;
				}else if (Constants.bindFrom.equals("renren.com")) {
					renrenBind = true;
					renrenPublish = true;
				}
				if (null != mListener) {
					mListener.onBindComplete();
				}
			} else if (total == 301) {
				showCannotBinding();
			} else {
				ActivityUtil.toast(msg.getData().getString("msg"));
			}
			// Runs for every outcome so the popup icons match the flags.
			setButton();
		}
	};
	
	public void showCannotBinding() {
		launchWebSite(mActivity, "hhp://faq.example/post/25fbb1_a1f40d", "第三方绑定问题");
	}
	
	/**
	 * Shows the page in a popup WebView with JavaScript on, the path resolved through
	 * TUrl.toServer.
	 */
	public void launchWebSite(Context c, String path, String title) {
		TPop tp = TPop.make(c, 0);
		tp.setTitle(title);
		WebView wv = new WebView(c);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new NoChoiceWebView(c));
		wv.loadUrl(TUrl.toServer(path));
		tp.setView(wv);
		tp.show();
	}
}
