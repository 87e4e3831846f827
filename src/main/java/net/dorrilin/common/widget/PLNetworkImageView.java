/*
 * Lets callers set an image URL without passing an ImageLoader. The one-argument setImageUrl fills
 * in NetworkUtil.getSharedImageLoader() as the loader.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.util.NetworkUtil;

/** A NetworkImageView that loads through the app's shared ImageLoader. */
public class PLNetworkImageView extends NetworkImageView {

	public PLNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, NetworkUtil.getSharedImageLoader());
	}
}
