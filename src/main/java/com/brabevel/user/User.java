/*
 * Keeps the current user's identity in static fields shared across the app. initUserData loads
 * them from stored cookies, initialises book, state and punch data, then calls setBroadCast to
 * schedule a reminder alarm from the stored "orderTime". getPortaint finds the avatar file inside
 * the cache directory. downPortaint refreshes that file on a background thread and uses a static
 * flag to skip a new download while one is marked in progress.
 */
package com.brabevel.user;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brabevel.TowordsApp;
import com.brabevel.bind.Punch;
import com.brabevel.book.Book;
import com.brabevel.http.MyHttpClient;
import com.brabevel.http.TUrl;
import com.brabevel.login.data.type.ActivateBookShot;
import com.brabevel.login.data.type.UserShot;
import com.brabevel.logs.TDebug;
import com.brabevel.notification.AlarmBroadcastReceiver;
import com.brabevel.notification.TNotify;
import com.brabevel.perference.TEnviroment;
import com.brabevel.state.TState;
import com.brabevel.util.Constants;
import com.brabevel.util.DateUtil;
import com.brabevel.util.OfflineUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;
import org.json.simple.parser.ParseException;

public class User {
	
	public static long id;
	public static int userType;
	public static String loginName;
	public static String name;
	public static String password;

	public static int USERTYPE_LOCAL_SNS = 1;
	public static int USERTYPE_LOCAL_NORMAL = 0;
	
	
	private static JSONObject _info;
	

	/**
	 * Also stores the name under the "user" cookie, which initUserData reads back on the next
	 * start.
	 */
	public static void setLoginName(String loginName) {
		User.loginName = loginName;
		OfflineUtil.setCookie(TowordsApp.AppContext, "user", loginName);
	}
	
	/**
	 * 初始化
	 */
	public static void initUserData(){
		Log.i("OFF","");
		//从本地缓存读取user的name，password
		loginName = OfflineUtil.getCookie("user");
		password = OfflineUtil.getCookie("pw");		
		name = OfflineUtil.getCookie(TowordsApp.AppContext, "username");
		
		String orderTime = OfflineUtil.getCookie(TowordsApp.AppContext, "orderTime");
		
		// Reminders count as enabled only when an order time has been stored.
		if(orderTime.equals("") || orderTime == null){
			Constants.notifyTo = false;
		}else{
			Constants.notifyTo = true;
		}
		
		// A missing or non-numeric "usertype" cookie leaves userType unchanged, which is 0 on
		// first load.
		try{
			userType = Integer.parseInt(OfflineUtil.getCookie(TowordsApp.AppContext, "usertype"));
		}catch(Exception e){
		}
		
		// Each lookup is wrapped on its own, so one failure does not stop the later fields from
		// loading.
		try {
			Book.id = (int)TowordsApp.dataMgr.getLoginShot().getBook().getBookId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			id = Long.parseLong(OfflineUtil.getCookie(TowordsApp.AppContext, "lastuserId"));
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			 TState.state = TState.getLocalState();
		}catch(Exception e){
			e.printStackTrace();
		}
		//选择书的bookid-code的对应关系
		ActivateBookShot bookShot = TowordsApp.dataMgr.getActivateBookShot();
		Book.init(bookShot);
		try {
			Punch.initPunchAccountState();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//闹铃
		setBroadCast();
	}
	
	public static void setBroadCast(){
		// orderTime is expected as "hour:minute". An empty or malformed value makes parsing throw
		// inside the try, which turns notifyTo off.
		String orderTime = OfflineUtil.getCookie(TowordsApp.AppContext, "orderTime");
		
        Intent intent = new Intent(TowordsApp.AppContext, AlarmBroadcastReceiver.class);
        intent.setAction(TNotify.ACTION_NOTIFY);
        // Request code 0 with the same intent gives the same PendingIntent, so each call replaces
        // the previously scheduled alarm.
        PendingIntent pi = PendingIntent.getBroadcast(TowordsApp.AppContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) TowordsApp.AppContext.getSystemService(Context.ALARM_SERVICE);
        
        String[] times = orderTime.split(":");
        
        Date date = new Date();
       
        try{
	        Date futureDate = new Date();
	        int hour = Integer.parseInt(times[0]);
	        int min = Integer.parseInt(times[1]);
	        
	        futureDate.setHours(hour);
	        futureDate.setMinutes(min);
	        futureDate.setSeconds(0);
	        
	        // Example: at 09:00, an order time of "07:30" has already passed today, so the alarm
	        // is set for 07:30 tomorrow by adding one day in milliseconds.
	        if(futureDate.getTime() < date.getTime()) {
	        	
	        	am.set(AlarmManager.RTC_WAKEUP, futureDate.getTime() + DateUtil.MILLIS_ONE_DAY, pi);
	        	
	        }else {

	        	am.set(AlarmManager.RTC_WAKEUP, futureDate.getTime(), pi);
	        	
	        }
       }catch(Exception e) {
    	   
    	   Constants.notifyTo = false;
    	   
       }

	}
	
	public static File getPortaint() {		
		UserShot userShot = TowordsApp.dataMgr.getUserShot();
		String portrait = userShot == null ? "" : userShot.getPortrait();
		File pic = new File(TEnviroment.getCacheDir(), portrait);
		// Falls back to "portrait_<id>.jpg" when the stored name resolves outside the cache
		// directory, for example through "..", or does not name an existing file.
		if(!isInCacheDir(pic) || !pic.isFile()){
			pic = new File(TEnviroment.getCacheDir(), "portrait_"+id+".jpg");
		}
		return pic;
	}
	
	private static boolean isInCacheDir(File f) {
		try {
			String base = new File(TEnviroment.getCacheDir(), ".").getCanonicalPath();
			// Canonical paths resolve ".." and symlinks. Appending the separator stops the cache
			// directory itself, or a sibling such as "cache2", from matching.
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Set while a download thread is running and cleared when the download attempt ends or by
	 * reload.
	 */
	private static boolean sIsDownloaded = false;
	public static void downPortaint() {
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				UserShot userShot = TowordsApp.dataMgr.getUserShot();
				if(userShot==null){
					return;
				}
				String portrait = userShot.getPortrait();	
				TDebug.d("portrait: "+portrait);
				// An empty portrait name skips the download.
				if (portrait.length() > 0) {
					String url = "http://static.wordapp.example/portrait/" + portrait + TUrl.timeTag();
					TDebug.d("portrait-url: "+url);
					File f = new File(TEnviroment.getCacheDir(), portrait);
					if(!isInCacheDir(f)){
						sIsDownloaded = false;
						return;
					}
					// The old file is deleted and an empty one created, so the download writes
					// into a fresh file.
					if(f.exists()){
						f.delete();
					}
					try {
						f.createNewFile();
						MyHttpClient.download(url, f.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sIsDownloaded = false;
			};
		}; 
		if(!sIsDownloaded){
			sIsDownloaded = true;
			new Thread(r).start();
		}
	}
	
	
	public static void reload(){
		id = 0; //id是该有userinfo更新
		// Clearing the flag lets the next downPortaint start a download for the reloaded user.
		sIsDownloaded = false;
	}
}
