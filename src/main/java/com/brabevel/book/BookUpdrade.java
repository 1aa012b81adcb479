/*
 * Offers a course upgrade and runs it. setShouldUpdate records from a server flag whether an
 * upgrade is due and keeps its description. showUpdrade shows that description and, on confirm,
 * starts BookUpgradeTask. The task posts the book id with time-based keys, hands the parsed reply
 * to ProgressThreadBook.parseResutl and reports through progress codes. The worker from
 * setOnComplete runs on success, so it must be set before the task finishes.
 */
package com.brabevel.book;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.brabevel.logs.TLog;
import com.brabevel.util.Constants;
import com.brabevel.util.DesUtil;
import com.brabevel.util.IFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;

public class BookUpdrade
{
    private IFactory.IWorker mComplete;
    private Context mUpgradeContext;
    public static boolean shouldUpgrade = false;
    private static String upgradeDes = "";

    public BookUpdrade(Context context)
    {
        this.mUpgradeContext = context;
    }

    public static void setShouldUpdate(int bookUpgrade, String bookUpgradeDes)
    {
        // Only a flag of 1 marks an upgrade; a blank description keeps the previous text.
        if (bookUpgrade == 1) {
            shouldUpgrade = true;
            if ((bookUpgradeDes != null) && (bookUpgradeDes.trim().length() > 0))
                upgradeDes = bookUpgradeDes;
        } else {
            shouldUpgrade = false;
        }
    }

    public BookUpdrade setOnComplete(IFactory.IWorker worker)
    {
        this.mComplete = worker;
        return this;
    }

    public void showUpdrade() {
        AlertDialog adt = new AlertDialog.Builder(this.mUpgradeContext)
        .setTitle("课程升级")
        .setMessage(upgradeDes)
        .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                BookUpdrade.BookUpgradeTask but = new BookUpdrade.BookUpgradeTask();
                but.execute(new Void[0]);
            }
        }
        ).setNegativeButton("以后再说", null).create();
        adt.show();

        // The flag is cleared as soon as the dialog shows, whichever button is chosen.
        shouldUpgrade = false;
    }

    class BookUpgradeTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog pdg = null;

        public BookUpgradeTask() {
            this.pdg = new ProgressDialog(mUpgradeContext);
            this.pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        protected Void doInBackground(Void[] voids) {
            // Progress codes: 0 shows the spinner, 100 means success and 10 means failure.
            publishProgress(new Integer[] { 0 });
            long time = new Date().getTime();
            Map<String, String> paras = new HashMap<String, String>();
            paras.put("bookId", String.valueOf(Book.id));
            paras.put("k1", DesUtil.encryptK1(String.valueOf(time)));
            paras.put("k2", DesUtil.encryptK2(time));
            String response = Constants.client.postMethod("hhp://www.vocab.example/API/bookUpgrade.jsp", paras);

            // A reply without "userConfigResult" counts as failure without being parsed.
            if (response.contains("userConfigResult")) {
                JSONParser ps = new JSONParser();
                try {
                    Map bookjson = (Map)ps.parse(response);
                    TLog.d("教材升级", response);
                    ProgressThreadBook.parseResutl(bookjson);
                    publishProgress(new Integer[] { Integer.valueOf(100) });
                } catch (Exception e) {
                    e.printStackTrace();
                    publishProgress(new Integer[] { Integer.valueOf(10) });
                }
            } else {
                publishProgress(new Integer[] { Integer.valueOf(10) });
            }

            return null;
        }

        protected void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            String msg = "";
            switch (values[0].intValue()) {
            case 0:
                msg = "正在升级课程";
                break;
            case 100:
                // Runs the completion worker; setOnComplete must have been called.
                BookUpdrade.this.mComplete.dowork();
                break;
            case 10:
                // Failure offers a retry that starts a fresh task.
                AlertDialog adt = new AlertDialog.Builder(BookUpdrade.this.mUpgradeContext)
                .setTitle("课程升级")
                .setMessage("课程升级失败，是否重试？")
                .setPositiveButton("立即重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BookUpdrade.BookUpgradeTask but = new BookUpdrade.BookUpgradeTask();
                        but.execute(new Void[0]);
                    }
                }
                ).setNegativeButton("以后再说", null).show();
            }

            // Every update closes the spinner and only code 0 shows it again, so it stays up from
            // the start until the result arrives.
            this.pdg.dismiss();
            if (!msg.equals("")) {
                this.pdg.setMessage(msg);
                this.pdg.show();
            }
        }
    }
}
