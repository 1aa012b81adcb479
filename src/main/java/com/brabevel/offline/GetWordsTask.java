/*
 * Background task that tops up the offline words. If WordQueue holds no offline words and a book
 * id is set, it asks OfflineData for 50 words in user-guide mode or the default batch otherwise.
 * On the main thread it then runs the completion worker while holding the shared LOCK.
 */
package com.brabevel.offline;

import android.os.AsyncTask;

import com.brabevel.book.Book;
import com.brabevel.recite.WordQueue;
import com.brabevel.user.User;
import com.brabevel.user.UserGuide;
import com.brabevel.util.IFactory;

public class GetWordsTask extends AsyncTask<Void, Integer, Void> {
    public static final Object LOCK = new Object();
    @Override
    protected Void doInBackground(Void... voids) {
        if(WordQueue.Instant().sizeOffline()==0 && Book.id!=0) {
        	if(UserGuide.isOn){
        		OfflineData.Instance(User.id, Book.id).getOfflineWords(50);
        	}else{
        		OfflineData.Instance(User.id, Book.id).getOfflineWords();
        	}
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        synchronized (LOCK){
            // mComplete is read only here, so setOnComplete works any time before the task
            // finishes. A null worker means nothing runs.
            if(mComplete!=null)
                mComplete.dowork();
        }

    }
	private IFactory.IWorker mComplete;

    public void setOnComplete(IFactory.IWorker w){
        mComplete = w;
    }


}
