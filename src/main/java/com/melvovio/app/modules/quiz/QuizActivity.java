/*
 * Runs the quiz screen: a loading dialog stays up while QuizHelper refreshes the cached quiz
 * tables, then a Quiz is built and views are swapped one at a time in the content container. Each
 * question is scored on its first tap, after which the search button alternates between showing
 * the explanation and moving on; after the last question the score-based review appears. Every
 * swap slides the current view out before the next slides in.
 */
package com.melvovio.app.modules.quiz;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class QuizActivity extends TCActivity implements Answer.OnAnswerClickListener {
	private ViewGroup content;
	private Quiz quiz;
	private Question activeQuestion;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_quizactivity);
		super.onCreate(savedInstanceState);
		
		// Stays up until one of the load callbacks, or onDestroy, dismisses it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
		
		QuizHelper.getQuiz(QuizLoadedlistener);
	}
	
	QuizHelper.onDataLoadedListener QuizLoadedlistener = new QuizHelper.onDataLoadedListener() {
		
		// No dialog means the activity was destroyed while loading; the callback then does
		// nothing.
		@Override
		public void onError() {
			if (dialog == null)
				return;
			dialog.dismiss();
			Toast.makeText(QuizActivity.this, R.string.nointernetanddb, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		@Override
		public void dataLoaded() {
			if (dialog == null)
				return;
			dialog.dismiss();
			initQuiz();
		}
	};
	
	@Override
	protected void onDestroy() {
		dialog.dismiss();
		dialog = null;
		super.onDestroy();
	}
	
	/**
	 * Must run only after loading succeeds, since Quiz reads its rows from the database when
	 * constructed.
	 */
	public void initQuiz() {
		content = (ViewGroup) findViewById(R.id.content);
		quiz = new Quiz(quizFlowListener);
		showNextQuestion();
	}
	
	/**
	 * With a view present, the next question is requested only after the slide-out ends, and
	 * removal plus the request are posted to content so they run after the animation callback
	 * returns. With an empty container, as on the first call, the first question is requested at
	 * once.
	 */
	public void showNextQuestion(){
		if (content.getChildCount() > 0) {
			final View v = content.getChildAt(0);
			
			v.startAnimation(QuizAnimation.getSlideOut(this, new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					v.setVisibility(View.GONE);
					content.post(new Runnable() {
						
						@Override
						public void run() {
							content.removeView(v);
							quiz.getNextQuestion();
						}
					});
				}
			}));
		} else {
			
			quiz.getNextQuestion();
		}
	}
	
	/**
	 * Same slide-out and deferred swap as showNextQuestion, but adds the active question's
	 * explanation view, which also marks that question reviewed.
	 */
	public void getReview(){
		if (content.getChildCount() > 0) {
			final View v = content.getChildAt(0);
			
			v.startAnimation(QuizAnimation.getSlideOut(this, new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					v.setVisibility(View.GONE);
					content.post(new Runnable() {
						
						@Override
						public void run() {
							content.removeView(v);
							View current = activeQuestion.getReview(QuizActivity.this);
							current.startAnimation(QuizAnimation.getSlideIn(QuizActivity.this));
							content.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					});
				}
			}));
		} else {
			View current = activeQuestion.getReview(QuizActivity.this);
			current.startAnimation(QuizAnimation.getSlideIn(QuizActivity.this));
			content.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	/**
	 * Only starts the slide-out; removing the view is left to the given listener.
	 */
	public void removeAllViews(Animation.AnimationListener listener){
		if (content.getChildCount() > 0) {
			final View v = content.getChildAt(0);
			v.startAnimation(QuizAnimation.getSlideOut(this, listener));
		}
	}
	
	/**
	 * Quiz calls these from getNextQuestion; each adds its view to content after the caller has
	 * emptied it.
	 */
	Quiz.QuizFlowListener quizFlowListener = new Quiz.QuizFlowListener() {
		
		@Override
		public void onNextQuestion(Question question) {
			activeQuestion = question;
			View current = activeQuestion.getView(QuizActivity.this, QuizActivity.this);
			current.startAnimation(QuizAnimation.getSlideIn(QuizActivity.this));
			content.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		@Override
		public void onFinish() {
			activeQuestion = null;
			View current = quiz.getQuizReview(QuizActivity.this);
			current.startAnimation(QuizAnimation.getSlideIn(QuizActivity.this));
			content.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	};

	/**
	 * Only the first tap on a question counts, because isCorrect marks it answered and later taps
	 * fail the check. A correct tap adds the question's score to the quiz total; either way the
	 * result is stamped, the tapped row gets a fixed tint and the search button appears.
	 */
	@Override
	public void click(String answer, View v) {
		if(!activeQuestion.isAnswered()){
			if(activeQuestion.isCorrect(answer)){
				quiz.score += activeQuestion.getCorrectanswer_score();
				activeQuestion.setRight(this);
				if(v != null) v.setBackgroundColor(Color.parseColor("#44b649"));
			}
			else{
				activeQuestion.setWrong(this);
				if(v != null) v.setBackgroundColor(Color.parseColor("#eb2230"));
			}
			UI.show(R.id.searchbtn);
		}
	}
	
	/**
	 * The press after an answer shows the explanation; the next press, once reviewed, hides the
	 * button and moves on.
	 */
	public void search(View v){
		if(activeQuestion.isReviewed()){
			UI.hide(R.id.searchbtn);
			showNextQuestion();
		}
		else
			getReview();
		
	}
}
