/*
 * Holds one quiz question read from a cached row, loads its answer options from the
 * questionoptions table, and renders it as a question view or, later, as an explanation view.
 * getView must run before setRight or setWrong, because both find the result image in the view it
 * stores. isCorrect marks the question answered and getReview marks it reviewed, which the
 * activity uses to gate taps and its next button. Only type 2 renders answer options, and only
 * types 1 and 2 are checked in isCorrect.
 */
package com.melvovio.app.modules.quiz;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Question {
	private String id;
	private int quizquestiontypeid;
	private String questiontext;
	private String imageurl;
	private String videourl;
	private String correctanswer;
	private String correctanswer_quizquestionoptionid;
	private int correctanswer_score;
	private String explanationtext;
	private String explanationimage;
	private String explanationvideo;
	private List<Answer> answers = new ArrayList<Answer>();
	private boolean answered;
	private boolean reviewed;
	/**
	 * Question view from the latest getView call; setRight and setWrong draw into it.
	 */
	View v;

	/**
	 * The two numeric fields are parsed only when present and stay 0 otherwise, so a missing type
	 * renders no options and a missing score adds nothing; a present but non-numeric value makes
	 * Integer.parseInt throw.
	 */
	public Question(TCObject question) {
		id = question.get("id");
		if(question.has("quizquestiontypeid"))
		quizquestiontypeid = Integer.parseInt(question.get("quizquestiontypeid"));
		questiontext = question.get("questiontext");
		imageurl = question.has("imageurl") ? question.get("imageurl") : null;
		videourl = question.has("videourl") ? question.get("videourl") : null;
		correctanswer = question.get("correctanswer");
		correctanswer_quizquestionoptionid = question
				.get("correctanswer_quizquestionoptionid");
		if(question.has("correctanswer_score"))
		correctanswer_score = Integer.parseInt(question
				.get("correctanswer_score"));
		explanationtext = question.get("explanationtext");
		explanationimage = question.has("explanationimage") ? question.get("explanationimage") : null;
		explanationvideo = question.has("explanationvideo") ? question.get("explanationvideo") : null;
		
		// Options are the questionoptions rows whose quizquestionid equals this question's id,
		// kept in the order the query returns them.
		List<TCObject> questionoptions = DB.getListFromDb("questionoptions", "quizquestionid", id);
		for(TCObject questionoption : questionoptions)
		{
			answers.add(new Answer(questionoption.get("id"), questionoption.get("optiontext")));
		}
	}

	private String getId() {
		return id;
	}

	private int getQuizquestiontypeid() {
		return quizquestiontypeid;
	}

	private String getQuestiontext() {
		return questiontext;
	}

	private String getImageurl() {
		return imageurl;
	}

	private String getVideourl() {
		return videourl;
	}

	private String getCorrectanswer() {
		return correctanswer;
	}

	private String getCorrectanswer_quizquestionoptionid() {
		return correctanswer_quizquestionoptionid;
	}

	int getCorrectanswer_score() {
		return correctanswer_score;
	}

	private String getExplanationtext() {
		return explanationtext;
	}

	private String getExplanationimage() {
		return explanationimage;
	}

	private String getExplanationvideo() {
		return explanationvideo;
	}

	private List<Answer> getAnswers() {
		return answers;
	}
	
	public boolean isAnswered() {
		return answered;
	}
	public boolean isReviewed() {
		return reviewed;
	}
	
	public View getView(Context context, Answer.OnAnswerClickListener listener) {
		v = LayoutInflater.from(context).inflate(R.layout.layout_question, null);
		FastImageLoader fil = new FastImageLoader();
		
		ImageView image = (ImageView) v.findViewById(R.id.image);
		VideoView video = (VideoView) v.findViewById(R.id.video);
		TextView questiontext = (TextView) v.findViewById(R.id.questiontext);
		ViewGroup answercontainer = (ViewGroup) v.findViewById(R.id.answercontainer);
		
		
		// Image and video are each shown only when their key was present in the row; otherwise the
		// view is hidden so it takes no space.
		if(getImageurl() != null)
			fil.DisplayImage(getImageurl(), image);
		else
			image.setVisibility(View.GONE);
		
		if(getVideourl() != null){
			video.setVideoURI(Uri.parse(getVideourl()));
			MediaController controller = new MediaController(context);
			controller.setMediaPlayer(video);
			video.setMediaController(controller);
			video.start();
		}
		else
			video.setVisibility(View.GONE);
		
		questiontext.setText(getQuestiontext());
		
		// Any other type id leaves the answer container empty.
		switch (quizquestiontypeid) {
		case 2://Multiple Choice
			setMultipleChoice(context, answercontainer, listener);
			break;
		}
		
		return v;
	}
	
	public void setMultipleChoice(Context context, ViewGroup answercontainer, Answer.OnAnswerClickListener listener){
		for(Answer answer : getAnswers())
		{
			answercontainer.addView(answer.getView(context, listener));
		}
	}
	
	/**
	 * Comparison is exact String.equals: type 1 compares free text with correctanswer, and type 2
	 * compares the tapped option id with correctanswer_quizquestionoptionid, so a tap on option
	 * "12" is correct only when that field is "12". The answered flag is set on every call, right
	 * or wrong.
	 */
	public boolean isCorrect(String answer){
		// Question types without a check count as correct
		boolean correct = true;
		answered = true;
		
		switch (quizquestiontypeid) {
		case 1:
			correct = answer.equals(getCorrectanswer());
			break;
		case 2://Multiple Choice
			correct = answer.equals(getCorrectanswer_quizquestionoptionid());
			break;
		}
		
		return correct;
	}
	
	public void setRight(Context context){
		ImageView result = (ImageView)v.findViewById(R.id.result);
		result.setImageResource(R.drawable.label_goed);
		result.startAnimation(QuizAnimation.getStamp(context));
	}
	
	public void setWrong(Context context){
		ImageView result = (ImageView)v.findViewById(R.id.result);
		result.setImageResource(R.drawable.label_fout);
		result.startAnimation(QuizAnimation.getStamp(context));
	}
	
	/**
	 * Uses a local view rather than the field v, so later result stamps still target the question
	 * view; the explanation image, video and text take the places of the question ones and no
	 * options are added.
	 */
	public View getReview(Context context){
		reviewed = true;
		View v = LayoutInflater.from(context).inflate(R.layout.layout_question, null);
		FastImageLoader fil = new FastImageLoader();

		ImageView image = (ImageView) v.findViewById(R.id.image);
		VideoView video = (VideoView) v.findViewById(R.id.video);
		TextView questiontext = (TextView) v.findViewById(R.id.questiontext);
		
		if(getExplanationimage() != null)
			fil.DisplayImage(getExplanationimage(), image);
		else
			image.setVisibility(View.GONE);

		if(getExplanationvideo() != null){
			video.setVideoURI(Uri.parse(getExplanationvideo()));
			MediaController controller = new MediaController(context);
			controller.setMediaPlayer(video);
			video.setMediaController(controller);
			video.start();
		}
		else
			video.setVisibility(View.GONE);

		questiontext.setText(getExplanationtext());
		
		return v;
	}
}
