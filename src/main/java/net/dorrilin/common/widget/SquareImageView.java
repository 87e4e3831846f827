package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/** A NetworkImageView as tall as it is wide, or as wide as it is tall. */
public class SquareImageView extends NetworkImageView {

	private boolean useWidth = true;

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether the side is the measured width (else the measured height). */
	public void setUseWidth(boolean useWidth) {
		this.useWidth = useWidth;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int side = useWidth ? getMeasuredWidth() : getMeasuredHeight();
		setMeasuredDimension(side, side);
	}
}
