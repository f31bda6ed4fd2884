/*
 * Builds the animations for swapping quiz screens and stamping a result; each call loads a new
 * Animation.
 */
package com.melvovio.app.modules.quiz;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvovio.tcanalytics.R;

public class QuizAnimation {
	public static Animation getSlideIn(Context context){
		Animation slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
		slideIn.setDuration(300);
		return slideIn;
	}
	
	public static Animation getSlideOut(Context context, Animation.AnimationListener listener){
		Animation slideOut = AnimationUtils.loadAnimation(context,android.R.anim.slide_out_right);
		slideOut.setDuration(300);
		// Holds the view at its slid-out end position until the caller hides or removes it, so it
		// does not snap back.
		slideOut.setFillAfter(true);
		slideOut.setAnimationListener(listener);
		return slideOut;
	}
	
	public static Animation getStamp(Context context){
		Animation stamp = AnimationUtils.loadAnimation(context, R.anim.stamp);
		return stamp;
	}
}
