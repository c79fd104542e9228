package com.miveto.sdk.videoview;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that measures and lays out at the size given to setDimensions.
 */
public class ASVCustomVideoView extends VideoView {

	private int forcedWidth, forcedHeight;

	public ASVCustomVideoView(Context context) {
		super(context);
	}

	public void setDimensions(int width, int height) {
		forcedWidth = width;
		forcedHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(forcedWidth, forcedHeight);
	}
}
