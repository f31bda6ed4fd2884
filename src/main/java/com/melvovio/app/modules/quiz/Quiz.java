/*
 * Loads the cached quiz row for one app id and its questions, hands them out one call at a time,
 * and at the end builds a closing review chosen by the total score. Each getNextQuestion call
 * gives the listener the next Question or, once past the last, calls onFinish. The activity adds
 * to score, which getQuizReview reads.
 */
package com.melvovio.app.modules.quiz;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

public class Quiz {
	private List<Question> questions = new ArrayList<Question>();
	/**
	 * Running total, raised by the activity after each correct answer.
	 */
	int score;
	private int maxscore;
	/**
	 * Index of the question last handed out; -1 means none yet.
	 */
	private int active = -1;
	private TCObject quiz = DB.getFirstObject("quiz", "appid", "3213");
	private QuizFlowListener listener;
	
	public Quiz(QuizFlowListener listener){
		List<TCObject> questionTco = DB.getListFromDb("questions", "quizid", quiz.get("id"));
		this.listener = listener;
		
		for(TCObject tco : questionTco)
			questions.add(new Question(tco));
	}
	
	/**
	 * Pre-increment makes the first call show index 0; with three questions, calls one to three
	 * show indexes 0 to 2, and the fourth and any later call go to onFinish.
	 */
	public void getNextQuestion(){
		if(++active < questions.size())
			listener.onNextQuestion(questions.get(active));
		else
			listener.onFinish();
	}
	
	public View getQuizReview(Context context){
		View v = LayoutInflater.from(context).inflate(R.layout.layout_question, null);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		VideoView video = (VideoView) v.findViewById(R.id.video);
		TextView questiontext = (TextView) v.findViewById(R.id.questiontext);
		
		// Shows the review row whose score range holds the score. Text is only set when present, and
		// video and image are hidden when missing.
		List<TCObject> reviews = DB.getQueryFromDb("SELECT * FROM quizreview WHERE quizid == ? AND ? +0 BETWEEN minimum_score +0 AND maximum_score +0", quiz.get("id"), String.valueOf(score));
		TCObject reviewtco = reviews.size() > 0 ? reviews.get(0) : new TCObject();
		if(reviewtco.has("reviewtext"))
			questiontext.setText(reviewtco.get("reviewtext"));
		if(reviewtco.has("reviewvideo")){
			video.setVideoURI(Uri.parse(reviewtco.get("reviewvideo")));
			MediaController controller = new MediaController(context);
			controller.setMediaPlayer(video);
			video.setMediaController(controller);
			video.start();
		}
		else
			video.setVisibility(View.GONE);
		
		if(reviewtco.has("reviewimage")){
			FastImageLoader fil = new FastImageLoader();
			fil.DisplayImage(reviewtco.get("reviewimage"), image);
		}
		else
			image.setVisibility(View.GONE);
		
		return v;
	}
	

	/**
	 * Listener to let the activity know when it should load the next or last screen
	 */
	public interface QuizFlowListener{
		public void onNextQuestion(Question question);
		public void onFinish();
	}
}
