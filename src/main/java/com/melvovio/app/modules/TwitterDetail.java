/*
 * Shows one tweet whose id arrives in the intent's "id" extra. onCreate starts a TwitterV11 login
 * whose listener either runs getStatusTask to fetch the live status for showStatus, or falls back
 * to showIntent, which uses the text, image URL, name and time extras carried by the intent. The
 * reply, retweet and favorite handlers share the twitter field: when it is null they call
 * login(true) first and run the action from the login listener. Retweet and favorite requests run
 * on plain threads, and the button's selected state changes at once without waiting for the
 * network result.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.twitter.TwitterDialog;
import com.melvovio.app.utils.twitter.TwitterPostDialog;
import com.melvovio.app.utils.twitter.TwitterV11;
import com.melvovio.tcanalytics.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.User;

@SuppressWarnings("deprecation")
public class TwitterDetail extends TCActivity {
	ImageView media, icon, retweet, favorite;
	TextView date, message, name, screenname, numRetweets;
	/**
	 * Null until a login listener stores the client; every action handler checks it to decide
	 * whether to log in first.
	 */
	Twitter twitter;
	String postid;
	AlertDialog.Builder dialog;
	/**
	 * Set by showStatus to the "@"-prefixed screen name and passed to TwitterPostDialog; it stays
	 * empty when only the intent fallback was shown.
	 */
	String screennameStr = "";
	
	/**
	 * Listener for the login started in onCreate: success loads the live status, failure shows the
	 * intent data instead.
	 */
	TwitterDialog.OnLoginListener listener = new TwitterDialog.OnLoginListener() {
			
		@Override
		public void onLogin(Twitter twitter) {
			TwitterDetail.this.twitter = twitter;
			new getStatusTask().execute();
		}
		
		@Override
		public void onError() {
			showIntent();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.twitter_detail);
		super.onCreate(savedInstanceState);
		
		// One builder is reused for every failed-login message; its OK button only dismisses the
		// dialog.
		dialog = new AlertDialog.Builder(this);
		dialog.setPositiveButton(android.R.string.ok, null);
		
		icon = (ImageView)findViewById(R.id.icon);
		media = (ImageView)findViewById(R.id.media);
		
		retweet = (ImageView)findViewById(R.id.retweet);
		favorite = (ImageView)findViewById(R.id.favorite);
		
		name = (TextView)findViewById(R.id.name);
		screenname = (TextView)findViewById(R.id.screenname);
		message = (TextView)findViewById(R.id.message);
		date = (TextView)findViewById(R.id.date);
		
		numRetweets = (TextView)findViewById(R.id.numRetweets);
		
		TwitterV11 twitter = new TwitterV11(this, listener);
		twitter.login(false);
	}

	public void showStatus(twitter4j.Status status) {
		FastImageLoader fil = new FastImageLoader();

		
		User user = status.getUser();
		
		fil.DisplayImage(user.getOriginalProfileImageURL(), icon);
		
		name.setText(user.getName());
		screenname.setText("@" + user.getScreenName());
		screennameStr = "@" + user.getScreenName();
		
		message.setText(status.getText());
		
		Date date = status.getCreatedAt();
		// Renders hour and minute with an AM/PM marker, then the day, the short month name and a
		// two-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mma' - 'd' 'MMM' 'yy");
		this.date.setText(sdf.format(date));
		
		// With zero retweets the count, its label and the whole tweetinfo block are hidden rather
		// than showing "0".
		if(status.getRetweetCount() == 0){
			UI.hide(R.id.numRetweets);
			UI.hide(R.id.retweets);
			UI.hide(R.id.tweetinfo);
		} else {
			numRetweets.setText(String.valueOf(status.getRetweetCount()));
		}
		
		retweet.setSelected(false);
		// getUserTimeline is a network call, so it runs off the UI thread and posts the view
		// change back. The button is selected only when one of the user's retweets points at this
		// tweet's id. Any exception leaves it unselected.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					List<twitter4j.Status> retweets = twitter.getUserTimeline();
					for(twitter4j.Status rtweet : retweets) {
						if(rtweet.isRetweet() && rtweet.getRetweetedStatus().getId() == status.getId()){
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									retweet.setSelected(true);
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		
		// Reflects whether the logged-in account has favorited this tweet; doFavorite later
		// toggles from this state.
		favorite.setSelected(status.isFavorited());
		
		// The favorite count is hidden in every case, since only the favorited flag is shown.
		UI.hide(R.id.numFavorites);
		UI.hide(R.id.favorites);
		
	}
	
	/**
	 * Fallback view built only from intent extras, used when login or the status fetch fails.
	 */
	public void showIntent() {
		Intent intent = getIntent();
		
		String imgurl = intent.getStringExtra("imgurl");
		String text = intent.getStringExtra("text");
		String name = intent.getStringExtra("name");
		String time = intent.getStringExtra("time");
		
		FastImageLoader fil = new FastImageLoader();
		fil.DisplayImage(imgurl, icon);
		message.setText(text);
		
		this.name.setText(name);
		date.setText(time);
		// tweetinfo is hidden because the intent carries no retweet or favorite data.
		UI.hide(R.id.tweetinfo);
	}
	
	private class getStatusTask extends AsyncTask<Void, Void, twitter4j.Status> {

		@Override
		protected twitter4j.Status doInBackground(Void... params) {
			Intent intent = getIntent();
			twitter4j.Status status;
			
			// A missing or non-numeric id makes parseLong throw inside the try, so the task
			// returns null and onPostExecute shows the intent fallback.
			String id = intent.getStringExtra("id");
			
			try {
				status = twitter.showStatus(Long.parseLong(id));
			} catch (Exception e) {
				e.printStackTrace();
				status = null;
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(twitter4j.Status result) {
			super.onPostExecute(result);
			
			if(result == null) {
				showIntent();
			} else {
				showStatus(result);
			}
		}
		
	}

	public void reply(View v) {
		// A null client means no login has succeeded yet, so login(true) is started and the reply
		// dialog opens from its listener.
		if(twitter == null) {
			TwitterV11 twitter = new TwitterV11(this, new TwitterDialog.OnLoginListener() {
				
				@Override
				public void onLogin(Twitter twitter) {
					TwitterDetail.this.twitter = twitter;
					new TwitterPostDialog(TwitterDetail.this, TwitterDetail.this.twitter, null, TwitterDetail.this.screennameStr).show();
				}
				
				@Override
				public void onError() {
					dialog.setMessage(getString(R.string.nointernetanddb));
					dialog.show();
				}
			});
			twitter.login(true);
		} else {
			new TwitterPostDialog(this, twitter, null, screennameStr).show();
		}
	}
	
	public void retweet(final View v) {
		if(twitter == null) {
			TwitterV11 twitter = new TwitterV11(this, new TwitterDialog.OnLoginListener() {
				
				@Override
				public void onLogin(Twitter twitter) {
					TwitterDetail.this.twitter = twitter;
					doRetweet(v);
				}
				
				@Override
				public void onError() {
					dialog.setMessage(getString(R.string.nointernetanddb));
					dialog.show();
				}
			});
			twitter.login(true);
		} else {
			doRetweet(v);
		}
	}
	
	public void doRetweet(View v) {
		// Only an unselected button sends a retweet; pressing a selected one does nothing, so
		// there is no undo.
		if(!v.isSelected()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = getIntent();
					String id = intent.getStringExtra("id");
					
					try {
						twitter.retweetStatus(Long.parseLong(id));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			// Selected is set on the UI thread right away, before the background request finishes,
			// and stays set even if that request throws.
			v.setSelected(true);
		}
	}

	public void favorite(final View v) {
		if(twitter == null) {
			TwitterV11 twitter = new TwitterV11(this, new TwitterDialog.OnLoginListener() {
				
				@Override
				public void onLogin(Twitter twitter) {
					TwitterDetail.this.twitter = twitter;
					doFavorite(v);
				}
				
				@Override
				public void onError() {
					dialog.setMessage(getString(R.string.nointernetanddb));
					dialog.show();
				}
			});
			twitter.login(true);
		} else {
			doFavorite(v);
		}
	}
	
	public void doFavorite(View v) {
		// Toggles on the current selected state: selected sends destroyFavorite and clears it,
		// unselected sends createFavorite and sets it.
		if(v.isSelected()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = getIntent();
					String id = intent.getStringExtra("id");
					
					try {
						twitter.destroyFavorite(Long.parseLong(id));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			v.setSelected(false);
		} else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = getIntent();
					String id = intent.getStringExtra("id");
					
					try {
						twitter.createFavorite(Long.parseLong(id));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			v.setSelected(true);
		}
	}
	
}
