/*
 * Fetches corrections to word entries and sound files made since the last stored update time and
 * applies them locally. check starts UpdateTask, which posts only while the stored time is earlier
 * than DateUtil.getTodayTime(). It writes the returned word rows into the paraphrase table in one
 * transaction and downloads each listed sound into external storage. The stored time advances only
 * after word rows are written, so a reply with no "updateWords" leaves it for the next check.
 */
package com.brabevel.book;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.brabevel.TowordsApp;
import com.brabevel.db.TowordsDB;
import com.brabevel.http.MyHttpClient;
import com.brabevel.perference.LocalSetting;
import com.brabevel.perference.TEnviroment;
import com.brabevel.sound.Sound;
import com.brabevel.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSmallUpdate
{
    /**
     * Update time used when none has been stored yet.
     */
    public static final long BOOK_UPDATE_TIME = 1375630714908L;

    public void check()
    {
        new UpdateTask().execute(new Void[0]);
    }

    public static void setLastModifyTime(long time)
    {
        LocalSetting.setConfig(LocalSetting.ConfigName.B_MODIFY_TIME, Long.valueOf(time));
    }

    class UpdateTask extends AsyncTask<Void, Void, Void>
    {
        UpdateTask()
        {
        }

        protected Void doInBackground(Void[] voids)
        {
            long last = Long.parseLong(LocalSetting.getDefConf(LocalSetting.ConfigName.B_MODIFY_TIME, Long.valueOf(BOOK_UPDATE_TIME)));
            if (last < DateUtil.getTodayTime().getTime()) {
                MyHttpClient client = new MyHttpClient();
                Map<String, String> map = new HashMap<String, String>();
                int accent = TowordsApp.dataMgr.getSoundType();
                // The stored time is sent as a date string, together with the sound type from
                // dataMgr.
                map.put("updateDate", DateUtil.getDateStringNoHyp(last));
                map.put("accent", String.valueOf(accent));
                String response = client.postMethod("hhp://www.vocab.example/API/getModifyWords.jsp", map);

                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.has("updateWords")) {
                        JSONArray words = jo.getJSONArray("updateWords");
                        updateParaphrase(words);
                    }
                    if (jo.has("updateSounds")) {
                        String sounds = jo.getString("updateSounds");
                        updateSounds(sounds);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private void updateParaphrase(JSONArray words) throws JSONException
        {
            List<ContentValues> cvs = new ArrayList<ContentValues>();
            for (int i = 0; i < words.length(); i++) {
                // A missing key in any entry throws out of the loop, so none of the batch is
                // written.
                ContentValues cv = this.toCV(words.getJSONObject(i));
                cvs.add(cv);
            }
            updateDB(cvs);
        }

        private ContentValues toCV(JSONObject jo) throws JSONException
        {
            ContentValues cv = new ContentValues();
            cv.put("WORD_ID", Integer.valueOf(jo.getInt("wordId")));
            cv.put("BODY", jo.getString("body"));
            cv.put("BODY_ZH", jo.getString("bodyZh"));
            cv.put("USAGE_EN", jo.getString("usageEn"));
            cv.put("USAGE_ZH", jo.getString("usageZh"));
            cv.put("POLYPHONE", Integer.valueOf(jo.getInt("polyphone")));
            cv.put("SOUNDMARK", jo.getString("soundmark"));
            cv.put("SOUNDMARK2", jo.getString("soundmark2"));
            return cv;
        }

        private void updateDB(List<ContentValues> cvs) {
            TowordsDB tdb = TowordsDB.Instance();
            SQLiteDatabase db = tdb.getDB();
            if (db != null)
                try {
                    db.beginTransaction();
                    for (ContentValues cv : cvs) {
                        // Rows are matched on WORD_ID; a word with no existing row is not added.
                        db.update(tdb.getParaphraseTableName(), cv, "WORD_ID=" + cv.getAsInteger("WORD_ID"), null);
                    }
                    db.setTransactionSuccessful();
                    // Saved before endTransaction commits; an exception earlier skips this and
                    // rolls back every update in the batch.
                    BookSmallUpdate.setLastModifyTime((new Date()).getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db.inTransaction())
                        db.endTransaction();
                }
        }

        private void updateSounds(String soundList)
        {
            // Each name is resolved under the external files directory and downloaded on its own;
            // a failed download is logged and the rest continue.
            String[] sounds = soundList.split(",");
            File base = new File(TEnviroment.getExternalFilesDir(), ".");
            for (String sound : sounds) {
                String name = Sound.getFullFileName(sound, Sound.isUs());
                File file = new File(TEnviroment.getExternalFilesDir(), name);
                try {
                    // Skips names whose canonical path leaves the base directory, such as one
                    // starting with "../".
                    if (!isInsideDir(base, file))
                        continue;
                    Sound.downloadSingleSound(name, file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean isInsideDir(File base, File file) throws IOException
        {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling such as .../files2/a from matching a base of
            // .../files.
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
    }
}
