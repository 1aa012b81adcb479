/*
 * Shows a DatePicker dialog for the plan's end date. A date before tomorrow is rejected with a
 * toast and the same dialog reopens. An accepted date goes to changePlan, which stores it in
 * Book.changePlanDate. Inside Towords it then shows Towords' plan progress dialog; from any other
 * activity it starts ProgressThreadChangePlan directly. Call setCancelable before dialogDate; it
 * decides whether the dialog can be closed without a choice.
 */
package com.brabevel.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.DatePicker;

import com.brabevel.Towords;
import com.brabevel.book.Book;
import com.brabevel.concurrent.ProgressThreadChangePlan;
import com.brabevel.util.ActivityUtil;
import com.brabevel.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择计划完成日期。选好的日期（yyyy-MM-dd）放进 Book.changePlanDate，由 Towords 的
 * PROGRESS_DIALOG_PLAN（ProgressThreadChangePlan）提交。
 */
public class PlanChangePop {

	private Activity mActivity;
	private boolean mCancelable = true;

	public PlanChangePop(Activity activity) {
		mActivity = activity;
	}

	public PlanChangePop setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		return this;
	}

	/**
	 * planDate 为 yyyy-MM-dd 或 null（还没有计划日期时默认一个月后）。
	 */
	public void dialogDate(final String planDate, final String bookNameZh, final boolean isChange) {
		// The default is 30 days from now. A planDate that does not parse leaves this default in
		// place.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 30);
		if (planDate != null && planDate.length() > 0) {
			try {
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(planDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final DatePicker picker = new DatePicker(mActivity);
		picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(isChange ? "修改计划完成日期" : "约定完成日期");
		builder.setMessage("你想在哪天背完“" + bookNameZh + "”？");
		builder.setView(picker);
		builder.setCancelable(mCancelable);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Calendar chosen = Calendar.getInstance();
				// clear() resets every field, so chosen is the picked day at 00:00. It must be no
				// earlier than getTodayTime plus one day.
				chosen.clear();
				chosen.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				// 完成日期至少是明天
				if (chosen.getTimeInMillis() < DateUtil.getTodayTime().getTime() + DateUtil.MILLIS_ONE_DAY) {
					ActivityUtil.toast("完成日期要在今天之后");
					// The dialog reopens with the original planDate, so the picker goes back to
					// that date and not to the rejected one.
					dialogDate(planDate, bookNameZh, isChange);
					return;
				}
				changePlan(DateUtil.getDateString(chosen.getTimeInMillis()));
			}
		});
		if (mCancelable) {
			builder.setNegativeButton("取消", null);
		}
		builder.show();
	}

	private void changePlan(String date) {
		Book.changePlanDate = date;
		if (mActivity instanceof Towords) {
			mActivity.showDialog(Towords.PROGRESS_DIALOG_PLAN);
		} else {
			// 没有 Towords 的进度框时直接提交；离线时 ProgressThreadChangePlan 留下 LOCAL_CHANGE_PLAN_DATE 以后重发
			new ProgressThreadChangePlan(new Handler()).start();
		}
	}
}
