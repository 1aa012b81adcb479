/*
 * Fetches timeline data from the server in the background, stores it, and turns the outcome into
 * progress codes. doInBackground publishes 0 to show a non-cancelable spinner, requests the
 * timeline with a p2 parameter, and saves the "r" array through EnduranceData and WeekData. It
 * then publishes 100 on success or 99 when the JSON cannot be parsed. onProgressUpdate maps those
 * codes to a dismissed dialog and an Intent whose boolean "result" goes to the completion
 * listener. A static flag makes a task started while another is running return at once.
 */
package com.brabevel.endurance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brabevel.http.MyHttpClient;
import com.brabevel.schedule.SuggestTime;
import com.brabevel.task.Task;
import com.brabevel.util.IFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTimelineTask extends
		Task<Void, Integer, Void> {

    ProgressDialog mpdg;
	private Context mContext;
	private IFactory.IWorkerP mCompleter;
	private IFactory.IWorker mGetSuccess;
    /**
     * Shared by every instance, so it guards across tasks and not just within one.
     */
    private static volatile boolean sRunning = false;

	public GetTimelineTask(Context context) {
		mContext = context;
	}
	
	public GetTimelineTask setOnCompleteListener(IFactory.IWorkerP w) {
		mCompleter = w;
		return this;
	}

	@Override
	protected Void doInBackground(Void... p) {
        // A run that returns here publishes nothing, so its dialog never shows and its completion
        // listener is never called.
        if (sRunning) {
            return null;
        }
        sRunning = true;

		this.publishProgress(0);
		MyHttpClient hc = new MyHttpClient();
        String url = "hhp://www.api-server.example/API/getTimeLine.jsp?";

        String result = hc.getMethod(url + getP2(), true);

		try {
			// 解析Json
			JSONObject jo = new JSONObject(result);

			// 保存时间线数据
            EnduranceData.saveTimelineData(jo.getJSONArray("r"));
            new WeekData(jo.getJSONArray("r"));

			// Runs before progress 100 is published, so this callback fires ahead of the
			// completion listener.
			if (mGetSuccess != null) {
				mGetSuccess.dowork();
			}

			this.publishProgress(100);
		} catch (JSONException e) {
			// 解析失败
			e.printStackTrace();
			this.publishProgress(99);
		}

        Log.d("TWA", "timeline: " + result);
        sRunning = false;
		return null;
	}

    private String getP2() {
        // The rate is integer-divided by 100, so a rate of 2550 becomes "p2=25".
        return String.format("p2=%d", SuggestTime.Instant().getUnknowRate() / 100);
    }

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Intent i = new Intent();
		// Only 0, 100 and 99 have an effect; 99 is the failure code sent from the JSON catch
		// block.
		switch (values[0]) {
		case 0:
            if (mpdg != null) {
                mpdg.dismiss();
            }
			mpdg = new ProgressDialog(mContext);
			mpdg.setMessage("正在获取学习记录...");
			mpdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpdg.setCancelable(false);
			mpdg.show();
			break;
		case 100:
			i.putExtra("result", true);
			if (mCompleter != null)
				mCompleter.dowork(i);
			if (mpdg != null)
				mpdg.dismiss();
			break;
		case 99:
			i.putExtra("result", false);
			if (mCompleter != null)
				mCompleter.dowork(i);
			if (mpdg != null)
				mpdg.dismiss();
			break;
		default:
			// do nothing
			break;
		}
	}

	public GetTimelineTask setGetSuccess(IFactory.IWorker getSuccess) {
		this.mGetSuccess = getSuccess;
		return this;
	}
}
