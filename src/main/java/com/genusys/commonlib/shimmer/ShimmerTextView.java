package com.genusys.commonlib.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text shows a light band; ShimmerEffect moves the band across the text.
 */
public class ShimmerTextView extends TextView {
	private final Matrix bandMatrix = new Matrix();
	private float bandPosition;

	public ShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 0 puts the band before the text's left edge, 1 past its right edge.
	 */
	public void setBandPosition(float position) {
		bandPosition = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		if (width > 0) {
			if (getPaint().getShader() == null) {
				int color = getCurrentTextColor();
				getPaint().setShader(new LinearGradient(-width / 2f, 0, 0, 0,
						new int[] { color, Color.WHITE, color }, null, Shader.TileMode.CLAMP));
			}
			bandMatrix.setTranslate(bandPosition * (width * 1.5f), 0);
			getPaint().getShader().setLocalMatrix(bandMatrix);
		}
		super.onDraw(canvas);
	}
}
