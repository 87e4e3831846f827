package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import net.dorrilin.widget.PLViewPager;

/** A ViewPager that the user cannot swipe; only setCurrentItem turns its pages. */
public class NonSwipeViewPager extends PLViewPager {

	public NonSwipeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPagingEnabled(false);
	}
}
