// Stand-in for TitlePageIndicator of ViewPagerIndicator (com.viewpagerindicator), which is served only
// as an apklib built on the old support ViewPager, not on androidx. It has the members the app calls:
// a TextView (so setTypeface is its own) that shows the title of the pager's current page and passes
// the pager's page changes on to the listener set with setOnPageChangeListener.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TitlePageIndicator extends TextView {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if(listener != null) listener.onPageScrolled(position, offset, offsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				showTitle();
				if(listener != null) listener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if(listener != null) listener.onPageScrollStateChanged(state);
			}
		});
		showTitle();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	private void showTitle() {
		PagerAdapter adapter = pager.getAdapter();
		setText(adapter == null || pager.getCurrentItem() >= adapter.getCount() ? null : adapter.getPageTitle(pager.getCurrentItem()));
	}
}
