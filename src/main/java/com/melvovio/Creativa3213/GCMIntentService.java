/*
 * Handles push messaging callbacks. An incoming message either starts a background notification
 * sync, when it carries a payload and a user is logged in, or is stored as an unread row in the
 * local "push" table; in both cases it is shown as a notification that opens Splash. On
 * registration the push id is sent with an activatePushAndroid request and, if the reply isn't
 * "ok", resent by a timer task until it is. The id is also posted to an analytics endpoint.
 */
package com.melvovio.Creativa3213;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.Notifications;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.UserModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService{
	/**
	 * Shared by onRegistered, which replaces it, and RegisterTask, which cancels whichever
	 * instance is current when it runs.
	 */
	private Timer timer = new Timer("PushRegister");
		
	public GCMIntentService(){
		Log.v("GCMIntentService", "constructor");
	}
	public GCMIntentService(String SENDER_ID) {
		super(SENDER_ID);
		Log.v("GCMIntentService", "constructor");
	}
	@Override
	protected void onError(Context context, String errorId) {
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// Intents without a "message" extra are ignored entirely.
		if(message != null){
			DB.openDataBase(context);
			if(intent.hasExtra("payload") && UserModule.isLoggedIn(this)){
				new Thread(new Runnable() {
					@Override
					public void run() {
						Notifications.sync(GCMIntentService.this);
					}
				}).start();
			}else{
				ContentValues cv = new ContentValues();
				cv.put("message", message);
				cv.put("read", "0");
				String id;
				if(DB.getSize("push") == 0){
					id = "1";
				}else{
					// The next id is the highest stored id plus one; "+0" makes the sort numeric,
					// so with ids "9" and "10" the first row is "10" and the new id is "11".
					id = String.valueOf(Integer.valueOf(DB.getFirstObject("push", "id +0 DESC").get("id")) + 1);
				}
				cv.put("id", id);
				DB.write("push", cv);
				Log.v("PushApp", "onMessage: " + message);
			}
			Intent notiintent = new Intent(context, Splash.class);
			notiintent.putExtra("notification", message);
			// The tag is a random number from 0 to 9999999 as a string, drawn fresh for each
			// message.
			com.melvovio.app.utils.Notifications.createNotification(context, notiintent, "" + (int)(Math.random() * 10000000),  context.getString(R.string.app_name), message, R.drawable.notification_ics, 0L);
		}
	}
	private class RegisterTask extends TimerTask
	{
		/**
		 * Five minutes in milliseconds, used as both the first delay and the repeat period.
		 */
		final static int PERIOD = 300000;
		Context context;
		String regId;
		public RegisterTask(Context context, String regId){
			this.context = context;
			this.regId = regId;
		}
		@Override
		public void run() {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("key", Converter.md5("API_KEY_PLACEHOLDER")));
			nvp.add(new BasicNameValuePair("phoneid", regId));
			nvp.add(new BasicNameValuePair("appid", "APP_ID_PLACEHOLDER"));
			nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
			String res = Internet.request("activatePushAndroid", nvp, context);
			if (res.equalsIgnoreCase("ok")) {
				// Cancelling the timer stops this task from running again.
				timer.cancel();
			}
		}
	}
	
	@Override
	protected void onRegistered(final Context context, final String regId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nvp = new ArrayList<NameValuePair>();
				nvp.add(new BasicNameValuePair("key", Converter.md5("API_KEY_PLACEHOLDER")));
				nvp.add(new BasicNameValuePair("phoneid", regId));
				nvp.add(new BasicNameValuePair("appid", "APP_ID_PLACEHOLDER"));
				nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
				String res = Internet.request("activatePushAndroid", nvp);
				
				// Retry the registration periodically until the server accepts it
				if(!res.equalsIgnoreCase("ok")){
					timer.cancel();
					timer = new Timer("TCAnalytics");
					timer.scheduleAtFixedRate(new RegisterTask(context, regId), RegisterTask.PERIOD, RegisterTask.PERIOD);
				}
				
				// Register for external push
				nvp = new ArrayList<NameValuePair>();
				// This second request is sent whatever the first reply was, and its own reply is
				// ignored.
				nvp.add(new BasicNameValuePair("bundle", context.getPackageName()));
				nvp.add(new BasicNameValuePair("push", regId));
				nvp.add(new BasicNameValuePair("type", "android"));
				nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
			
				Internet.request("http://analytics.staging.vendor.example/0.2/analyticsservice/registerForPush", nvp);
			}
		}).start();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}
}
