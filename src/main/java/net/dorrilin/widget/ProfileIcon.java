/*
 * Stacks two full-size children, a network picture under a centred white initials label, and init
 * picks which one shows. The label shows only when pictureUrl fails PLUtil.validateString and the
 * initials pass it; in that case the picture gets a null URL. Otherwise the label is hidden, and
 * the picture loads pictureUrl if it is valid, else orgThumbnailUrl.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.widget.PLNetworkImageView;

/** The round icon of a post or message: the person's picture, else his initials, else the organization's picture. */
public class ProfileIcon extends FrameLayout {

	private final PLNetworkImageView picture;
	private final TextView initials;

	public ProfileIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		picture = new PLNetworkImageView(context, null);
		initials = new TextView(context);
		initials.setGravity(Gravity.CENTER);
		initials.setTextColor(0xFFFFFFFF);
		initials.setBackgroundResource(R.drawable.profile_initials);
		addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(initials, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void init(String initialsText, String pictureUrl, String orgThumbnailUrl) {
		boolean showInitials = !PLUtil.validateString(pictureUrl) && PLUtil.validateString(initialsText);
		initials.setText(initialsText);
		initials.setVisibility(showInitials ? VISIBLE : GONE);
		picture.setImageUrl(showInitials ? null : PLUtil.validateString(pictureUrl) ? pictureUrl : orgThumbnailUrl);
	}
}
