/*
 * Refreshes the local quiz tables from the getQuiz endpoint on a background task and reports
 * success or failure to a listener on the main thread. The response must be a JSON object; the
 * task clears all four tables, inserts the single quiz object and every row of the other arrays,
 * and the listener then reads from the database.
 */
package com.melvovio.app.modules.quiz;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuizHelper {
private static final String API_URL = "getQuiz";
	
	public static void getQuiz(onDataLoadedListener listener){
		new GetQuizTask(listener).execute();
	}

	private static class GetQuizTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Column list per table: only these keys are copied from the JSON, each stored as a string
		 * via getString, and any other key is dropped.
		 */
		private Map<String, String[]> tables = new HashMap<String, String[]>();
		private onDataLoadedListener listener;
		
		
		public GetQuizTask(onDataLoadedListener listener) {
			tables.put("questions", new String[]{"id","quizid","quizquestiontypeid","questiontext","imageurl","videourl","tags","correctanswer","correctanswer_quizquestionoptionid","correctanswer_score","explanationtext","explanationimage","explanationvideo"});
			tables.put("questionoptions", new String[]{"id","quizid","quizquestionid","optiontext"});
			tables.put("quiz", new String[]{"id","appid","numberofquestionspergame","facebooksharescore_defaulttext"});
			tables.put("quizreview", new String[]{"id","quizid","minimum_score","maximum_score","reviewtext","reviewimage","reviewvideo"});
			this.listener = listener;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appid", "3213"));
			String json = Internet.request(API_URL, parameters);
			try {
				// Parsing comes before the deletes, so a response that is not a JSON object leaves
				// the cached tables as they were and reports an error.
				JSONObject jsonObj = new JSONObject(json);
				
				DB.getDatabase().delete("questions", null, null);
				DB.getDatabase().delete("questionoptions", null, null);
				DB.getDatabase().delete("quiz", null, null);
				DB.getDatabase().delete("quizreview", null, null);
				
				if(jsonObj.has("quiz"))
				{
					JSONObject quiz = jsonObj.getJSONObject("quiz");
					ContentValues cv = new ContentValues();
					for(String key : tables.get("quiz"))
						if(quiz.has(key)) cv.put(key, quiz.getString(key));
					
					DB.getDatabase().insert("quiz", null, cv);
				}
				
				// quiz was inserted above as one object; the other tables arrive as arrays with
				// one row per element, and a table absent from the response stays empty after the
				// deletes.
				for (String table : tables.keySet()) {
					if (!table.equals("quiz") && jsonObj.has(table)) {
						
						JSONArray ja = jsonObj.getJSONArray(table);
						int len = ja.length();
						for (int i = 0; i < len; i++) {
							JSONObject row = ja.getJSONObject(i);
							ContentValues cv = new ContentValues();

							for (String key : tables.get(table))
								if (row.has(key)){
									cv.put(key, row.getString(key));
								}

							DB.getDatabase().insert(table, null, cv);
						}
					}
				}

			} catch (Exception e) {
				// Any exception from the request, parsing or database calls ends the task with
				// false, which leads to onError.
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result)
				listener.dataLoaded();
			else
				listener.onError();
		}
	}
	
	public interface onDataLoadedListener{
		public void dataLoaded();
		public void onError();
	}
}
