/*
 * Downloads the pronunciation for each word map in the first list passed, skipping all work and
 * returning false in offline mode. A missing or non-Integer "polyphone" falls back to 0, and any
 * other exception in the loop ends the task with false.
 */
package com.brabevel.concurrent;

import android.os.AsyncTask;

import com.brabevel.perference.LocalSetting;
import com.brabevel.sound.Sound;

import java.util.List;
import java.util.Map;

/**
 * 下载列表中单词的发音
 **/
public class DownSingleSoundTask extends AsyncTask<List<Map>,Integer,Boolean> {

    @Override
    protected Boolean doInBackground(List<Map>... listMap) {
        try {
            if(LocalSetting.offlineMode){
                return false;
            }else {
                for (Map map : listMap[0]){
                    int polyphone = 0;
                    try {
                        polyphone = (Integer) map.get("polyphone");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Sound.Inst().hasSoundAndDownload((String) map.get("body"), polyphone, false);
                }
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }
}
