package net.dorrilin.common.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A count on a round badge; a count of 0 hides it. */
public class MaterialBadgeTextView extends TextView {

	public MaterialBadgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBadgeCount(int count) {
		setText(String.valueOf(count));
		setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
