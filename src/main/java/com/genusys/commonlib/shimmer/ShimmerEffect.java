/*
 * Drives a ShimmerTextView's band with a ValueAnimator that runs from 0 to 1 over duration ms and
 * repeats forever, passing each value to setBandPosition. setDuration only affects later start
 * calls. cancel does nothing before start.
 */
package com.genusys.commonlib.shimmer;

import android.animation.ValueAnimator;

/**
 * Moves the light band of a ShimmerTextView across its text over and over until cancelled.
 */
public class ShimmerEffect implements ValueAnimator.AnimatorUpdateListener {
	private long duration = 1000;
	private ValueAnimator animator;
	private ShimmerTextView view;

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void start(ShimmerTextView view) {
		this.view = view;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(this);
		animator.start();
	}

	public void cancel() {
		if (animator != null)
			animator.cancel();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		view.setBandPosition((Float) animation.getAnimatedValue());
	}
}
