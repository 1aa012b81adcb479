/*
 * Shows a full-screen dialog whose WebView loads a bundled HTML page for picking a course. The
 * page reads book data through the JSInt bridge registered as "Android" and calls showSelect to
 * open a native popup with the chosen book's price and details. The popup's confirm flow either
 * opens RechargeActivity or calls changeBook, which writes the choice into Constants, may start
 * ServiceAnswer, notifies the optional listener and closes the dialog. The static lastCancelable,
 * set through setCanClose, decides whether the close button may dismiss.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brabevel.R;
import com.brabevel.TowordsApp;
import com.brabevel.bind.Share;
import com.brabevel.book.Book;
import com.brabevel.concurrent.ServiceAnswer;
import com.brabevel.endurance.RechargeUtils;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.BookShot;
import com.brabevel.logs.TDebug;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.TPop;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListPop extends Dialog {

	/**
	 * The close button steps back through the WebView history first. Only at the first page does
	 * it dismiss, and then only if lastCancelable allows; otherwise it shows a prompt instead.
	 */
	private View.OnClickListener mCloseListener;

	/**
	 * Static, so the latest setCanClose call on any instance governs every open list.
	 */
	public static boolean lastCancelable;

	private WebView mWebView;
	private ImageView viewClose;

	Activity mActivity;

	private final String bookHtml = "file:///android_asset/android/android_app.html";

	private ChangeBookListener mChangedListener = null;

	public interface ChangeBookListener {
		public void OnBookChanged();
	}

	/**
	 * The close listener refers to mActivity before it is assigned, which works because it only
	 * runs on a click after construction.
	 */
	public BookListPop(Activity activity) {
		super(activity, R.style.mask_dialog);
		mCloseListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (BookListPop.lastCancelable)
						dismiss();
					else {
						new AlertDialog.Builder(mActivity).setTitle("请选择课程")
								.setNegativeButton("知道了", null).show();
					}
				}
			}
		};

		mActivity = activity;

		LinearLayout popView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.book_show_mask, null);
		viewClose = (ImageView) popView.findViewById(R.id.book_win_close);
		viewClose.setOnClickListener(mCloseListener);
		mWebView = (WebView) popView.findViewById(R.id.wv_book);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				TDebug.dWebConsole("bookjs", consoleMessage);
				return super.onConsoleMessage(consoleMessage);
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Registered before loadUrl because an added interface becomes visible only to pages
		// loaded afterwards.
		mWebView.addJavascriptInterface(new JSInt(), "Android");

		mWebView.loadUrl(bookHtml);

		// Resets lastCancelable to true for every new list; callers wanting a forced choice call
		// setCanClose(false) after constructing.
		setCanClose(true);
		setContentView(popView);

		this.setOwnerActivity(activity);
	}

	public BookListPop(Activity activity, ChangeBookListener listener) {
		this(activity);
		this.mChangedListener = listener;
	}

	/**
	 * Any JSONException nulls the payload, so that click shares nothing.
	 */
	private void setShare(ImageView v, final BookShot book) {
		v.setImageResource(R.drawable.share_blue);
		v.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("message", book.getShareInfo());
					jo.put("link", book.getShareUrl());
					jo.put("icon", book.getSharePic());
					jo.put("params", "bId=" + book.getId());
				} catch (JSONException e) {
					e.printStackTrace();
					jo = null;
				}
				if (jo != null)
					new Share(mActivity, Share.SHARE_TYPE_BOOK).setShareObj(jo)
							.show();
			}
		});
	}

	public BookListPop setCanClose(boolean canClose) {
		this.setCancelable(canClose);
		lastCancelable = canClose;
		return this;
	}

	/**
	 * Records a "SelectBook" analytics event on every show, not only the first.
	 */
	@Override
	public void show() {
		super.show();
		MobclickAgent.onEvent(mActivity, "SelectBook");
	}

	class JSInt {

		/**
		 * Reassigned by each showSelect; the popup's click listeners read these fields when
		 * clicked, not when built.
		 */
		BookShot book;

		TPop pop;

		@JavascriptInterface
		public String getHash() {
			return "/book_select";
		}

		@JavascriptInterface
		public String getBooks() {
			return new Gson().toJson(TowordsApp.dataMgr.getBookShots());
		}

		@JavascriptInterface
		public int getBookId() {
			return Book.id;
		}

		@JavascriptInterface
		public String getBookCategories() {
			return new Gson().toJson(TowordsApp.dataMgr.getLoginShot()
					.getBookCategories());
		}

		@JavascriptInterface
		public void showSelect(String bookstr) {
			pop = TPop.make(mActivity, 1);

			book = new Gson().fromJson(bookstr, BookShot.class);
			pop.setTitle(book.getNameZh());

			View v = LayoutInflater.from(mActivity).inflate(
					R.layout.book_select_pop, null);

			TextView type = (TextView) v.findViewById(R.id.bs_book_type);
			type.setText(book.getBooktype());
			if (book.getBooktype().equals("精品课程"))
				type.setTextColor(Color.parseColor("#fb9d74"));
			TextView tWord = (TextView) v.findViewById(R.id.bs_book_word);
			tWord.setText("" + book.getWordCount());
			TextView tPrice = (TextView) v.findViewById(R.id.bs_book_price);
			TextView tDiscount = (TextView) v
					.findViewById(R.id.bs_book_discount);
			TextView tTime = (TextView) v.findViewById(R.id.bs_book_keeptime);
			View tDiamond = v.findViewById(R.id.bs_img_diamond);
			int buy = book.getBuy();
			int price = book.getPrice();
			int discount = book.getDiscount();
			// Free books hide the diamond icon, and equal price and discount show one figure.
			// Otherwise the price is struck through beside the discount, a zero discount shows a
			// free label instead, and a positive buy sets the expiry to today plus buy days.
			// Example: price 100 and discount 60 show a struck 100 and 60.
			if (price == 0) {
				tDiamond.setVisibility(View.INVISIBLE);
			} else {
				// Default validity label, overwritten below only when the price differs from the
				// discount and buy is positive.
				tTime.setText("1年");
				if (price == discount) {
					tDiscount.setText("" + discount);
					tPrice.setText("");
				} else {
					tPrice.setText("" + price);
					tPrice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG
									| Paint.ANTI_ALIAS_FLAG);
					tDiscount.setText("" + discount);
					if (discount == 0) {
						tDiamond.setVisibility(View.INVISIBLE);
						tDiscount.setText("限免");
					}
					if (buy > 0) {
						Date now = new Date();
						// Date.setDate is lenient, so overflowing days roll into later months; for
						// example, Jan 25 plus 10 becomes Feb 4.
						now.setDate(now.getDate() + buy);
						tTime.setText(DateUtil.getFullDate(now));
					}
				}
			}
			TextView tPub = (TextView) v.findViewById(R.id.bs_book_publish);
			tPub.setText(book.getPublisher());
			TextView tIntro = (TextView) v.findViewById(R.id.bs_book_intro);
			tIntro.setText(book.getIntro());
			v.findViewById(R.id.bs_txv_learn).setOnClickListener(
					new View.OnClickListener() {

						// Set before the confirm dialog shows and read by its positive button at
						// click time.
						int type; // 价格类型，0为无精品课程价格，1为未有足够钻石购买，2为已有足够钻石购买

						@Override
						public void onClick(View arg0) {
							pop.dismiss();
							ActivateBookShot activeBook = TowordsApp.dataMgr
									.getActivateBookShot();
							// Picking the already active book just closes the list, with no
							// confirm dialog.
							if (activeBook != null
									&& book.getId() == activeBook.getBookId()) {
								BookListPop.this.dismiss();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										mActivity);
								builder.setTitle(book.getNameZh());
								String mess = "";
								long discount = book.getDiscount();
								// The amount shown and compared against the diamond count is the
								// discount, not the list price.
								long price = discount;
								long currentSum = RechargeUtils
										.getCurrentDiamondCount();
								long buy = book.getBuy();
								String title;
								// An unbought paid book takes type 1 when the current diamond
								// count is below the price and type 2 otherwise; bought or free
								// books take type 0.
								if (price > 0 && buy <= 0) {
									if (RechargeUtils.getCurrentDiamondCount() < price) {
										mess = mess
												+ String.format("\u672c\u8bfe\u7a0b\u4e3a\u7cbe\u54c1\u8bfe\u7a0b, \u5151\u6362\u9700%d\u94bb\u77f3, \u4f60\u76ee\u524d\u62e5\u6709%d\u94bb\u77f3, \u662f\u5426\u7acb\u5373\u8d2d\u4e70?",
														price, currentSum);
										title = "\u7acb\u5373\u8d2d\u4e70";
										type = 1;
									} else {
										mess = mess
												+ String.format("\u672c\u8bfe\u7a0b\u4e3a\u7cbe\u54c1\u8bfe\u7a0b, \u5151\u6362\u9700%d\u94bb\u77f3, \u786e\u5b9a\u9009\u62e9\u672c\u8bfe\u7a0b?",
														price);
										title = "\u7acb\u5373\u9009\u62e9";
										type = 2;
									}
								} else {
									if (price > 0)
										mess = mess
												+ String.format("\u672c\u8bfe\u7a0b\u4e3a\u7cbe\u54c1\u8bfe\u7a0b, \u4f60\u5df2\u7ecf\u8d2d\u4e70, \u786e\u5b9a\u9009\u62e9\u672c\u8bfe\u7a0b?");
									else
										mess = mess + "\u786e\u5b9a\u9009\u62e9\u672c\u8bfe\u7a0b?";
									title = "\u7acb\u5373\u9009\u62e9";
									type = 0;
								}
								builder.setMessage(mess);
								builder.setNegativeButton("以后再说",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialogIns,
													int arg1) {
												dialogIns.dismiss();
											}
										});
								builder.setPositiveButton(title,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface paramDialogInterface,
													int paramInt) {
												// Type 1 opens RechargeActivity and leaves the book
												// unchanged; types 0 and 2 both go straight to
												// changeBook.
												switch (type) {
												case 1:
													Intent intent = new Intent(
															getContext(),
															RechargeActivity.class);
													getContext().startActivity(
															intent);
													break;
												default:
													changeBook(book.getId(), book.getNameZh(), book.getPlanDate());
												}
											}
										});
								builder.show();
							}
						}
					});

			// The share icon lives in the TPop's own layout, hence pop.findViewById rather than v.
			setShare((ImageView) pop.findViewById(R.id.pop_left), book);
			pop.setView(v);
			pop.show();
		}

	}

	/**
	 * Writes the choice into Constants with afterPay set to 1. ServiceAnswer is started, with
	 * confirm set, only when saveParams is non-null and non-empty. The listener runs before the
	 * list is dismissed.
	 */
	public void changeBook(long id, String name, String date) {
		Constants.changeBookId = (int) id;
		Constants.changeBookName = name;
		Constants.afterPay = 1;
		if (Constants.saveParams != null && !Constants.saveParams.equals("")) {
			Constants.confirm = true;
			Intent intent = new Intent(mActivity, ServiceAnswer.class);
			mActivity.startService(intent);
		}
		if (mChangedListener != null)
			mChangedListener.OnBookChanged();
		this.dismiss();
	}
}
