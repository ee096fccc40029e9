package com.draredex.mariyatel;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	private Camera camera;

	private View frontView;
	private View backView;

	private float centerX;
	private float centerY;

	private boolean forward = true;

	/**
	 * Creates a 3D flip animation between two views.
	 *
	 * @param fromView
	 *            First view in the animation sequence.
	 * @param toView
	 *            Second view in the animation sequence.
	 */
	public FlipAnimation(View fromView, View toView) {
		frontView = fromView;
		backView = toView;

		// Runs 700 ms and keeps the end state, so the back view stays shown after the flip.
		setDuration(700);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Reverse the order of the views in the animation.
	 */
	public void swapViews() {
		// Only reverses the rotation direction; calling it twice swaps the views back but leaves
		// the direction reversed.
		forward = false;
		View temp = backView;
		backView = frontView;
		frontView = temp;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Integer division: a 101-pixel-wide view gives centerX 50, not 50.5.
		centerX = width / 2;
		centerY = height / 2;
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Angle around the y-axis of the rotation at the given time. It is calculated in
		// radians and must be converted to degrees.
		double radians = Math.PI * interpolatedTime;
		// Works out to 180 times interpolatedTime, e.g. 0.25 gives 45 degrees.
		float degrees = (float) (180.0 * radians / Math.PI);

		// Once we reach the midpoint in the animation, we need to hide the
		// source view and show the destination view. We also need to change
		// the angle by 180 degrees so that the destination does not come in
		// flipped around.
		if (interpolatedTime >= 0.5f) {
			// At 0.75, 135 becomes -45, so the back view turns from -90 toward 0 and ends facing
			// forward.
			degrees -= 180.f;

			frontView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
		}

		if (forward)
			degrees = -degrees; // determines direction of rotation when flip begins

		final Matrix matrix = t.getMatrix();

		camera.save();
		// Pushes the view back in proportion to the angle so it shrinks toward the midpoint; at 90
		// degrees the depth is 180.
		camera.translate(0.0f, 0.0f, (Math.abs(degrees) * 2.0f));
		camera.getMatrix(matrix);
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moves the pivot to the view's center, so it turns about its middle instead of its left
		// edge.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

}
