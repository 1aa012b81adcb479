/*
 * Saves a plan change in the background: three string arguments are posted to the server and the
 * reply is applied to local data. onPreExecute shows a spinner, and doInBackground does the
 * network call and JSON parsing off the main thread. When the reply's "msg" is "OK", it replaces
 * WeekData and may update the login snapshot's level info. onPostExecute wraps the boolean outcome
 * in an Intent extra "result" and hands it to the completer, if one was set through setCompleter
 * before the task finished.
 */
package com.brabevel.endurance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brabevel.TowordsApp;
import com.brabevel.http.MyHttpClient;
import com.brabevel.util.IFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePlanTask extends AsyncTask<String, Integer, Boolean> {
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private IFactory.IWorkerP mCompleter;

    public ChangePlanTask(Context c) {
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built here rather than in the constructor, so each execution gets a fresh dialog bound
        // to the caller's Context.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("正在保存计划");
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        HashMap<String, String> params = new HashMap<>();
        // At least three arguments are required; with fewer, this throws on the background thread.
        params.put("p1", strings[0]);
        params.put("p2", strings[1]);
        params.put("p3", strings[2]);
        MyHttpClient client = new MyHttpClient();
        String result = client.postMethod("hhp://www.vocab-app.example/API/saveUserConfigCombination.jsp", params);
        JSONObject jo;
        boolean saved = false;
        try {
            // A reply that is not valid JSON, or that lacks "msg" or "r", lands in the catch block
            // and yields false.
            jo = new JSONObject(result);

            if (jo.getString("msg").equals("OK")) {
                //result:JSONArray
                WeekData.Inst().replaceData(jo.getJSONArray("r"));
                // Both optional keys write into the same level info and persist it right away
                // through update(); "r1i" also feeds the rest-day parser.
                if(jo.has("r1c")){
                    TowordsApp.dataMgr.getLoginShot().getLevelInfo().setLevelParam(jo.getString("r1c"));
                    TowordsApp.dataMgr.getLoginShot().update();
                }
                if(jo.has("r1i")){
                    EnduranceData.parseRestDays(jo.getString("r1i"));
                    TowordsApp.dataMgr.getLoginShot().getLevelInfo().setWeekPlanMark(jo.getString("r1i"));
                    TowordsApp.dataMgr.getLoginShot().update();
                }
                // Only reached on "OK"; any other "msg" value returns false without an exception.
                saved = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;

        }
        return saved;
    }

    /**
     * Returns this so it can be chained before execute().
     */
    public ChangePlanTask setCompleter(IFactory.IWorkerP completer) {
        mCompleter = completer;
        return this;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Intent t=new Intent();
        t.putExtra("result",result);
        if (mCompleter != null)
            mCompleter.dowork(t);
        // Dismissed only after the completer has run.
        mProgressDialog.dismiss();
    }
}
