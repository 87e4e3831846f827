/*
 * Fills one home-screen button from a ButtonInfo: label, icon and badge count. The ButtonInfo is
 * also stored as the view's tag. Child views are found by id on first use and cached, so the
 * getters need the button's layout already inflated. The icon comes from the extras in order of
 * priority: a direct image URL, then, for account buttons, a profile picture URL or the picture
 * stored in the database, and otherwise the icon resource. ButtonInfo.equals decides button
 * equality from the target and a chosen set of fields.
 */
package net.dorrilin.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

import net.dorrilin.ardsleyschools.PLUtil;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;
import net.dorrilin.common.badge.MaterialBadgeTextView;
import net.dorrilin.common.util.ComparisonChain;

/**
 * Single button of HomeScreenAppsView, created from / with XML
 */
public class HomeScreenButton extends RelativeLayout {

    private ButtonInfo mButtonInfo;
    private TextView mLabel;
    private ImageView mIcon;
    private MaterialBadgeTextView mBadge;
    /**
     * Read once, when the class loads, from the application context.
     */
    public static final int iconSize = (int) PLApplication.getContext().getResources().getDimension(R.dimen.hs_button_icon_size);

    public HomeScreenButton(Context context) {
        this(context, null);
    }

    public HomeScreenButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeScreenButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The lookups run only while the cached view is null, so each id is searched at most once per
     * button.
     */
    public MaterialBadgeTextView getBadge() {
        if (mBadge == null) {
            mBadge = (MaterialBadgeTextView) findViewById(R.id.badge_view);
        }
        return mBadge;
    }

    public ImageView getIcon() {
        if (mIcon == null) {
            mIcon = (ImageView) findViewById(R.id.icon);
        }
        return mIcon;
    }

    public TextView getLabel() {
        if (mLabel == null) {
            mLabel = (TextView) findViewById(net.dorrilin.ardsleyschools.R.id.label);
        }
        return mLabel;
    }

    /**
     * Updates the views based on the given parameter and sets
     * the given parameter as the tag of this
     *
     * @param buttonInfo - info about the button: title/label, target, icon etc.
     * @param context - parent
     */
    public void setButtonInfo(ButtonInfo buttonInfo, Activity context) {
        mButtonInfo = buttonInfo;
        getLabel().setText(buttonInfo.mLabel);

        // An image URL takes priority over the account and plain-icon cases.
        if (mButtonInfo.mExtras.containsKey("imageUrl")) {
            Picasso.get().load(mButtonInfo.mExtras.getString("imageUrl")).into(getIcon());
        } else if (mButtonInfo.mExtras.containsKey("accountID")) {
            // The resource is set first so the button shows an icon while a remote image loads, or
            // when no picture URL is found.
            if (buttonInfo.mIcon != null) {
                getIcon().setImageResource(buttonInfo.mIcon);
            } else {
                getIcon().setImageResource(net.dorrilin.ardsleyschools.R.drawable.ic_account);
            }
            // Queries the Account row with this button's id for its profile picture URL in column
            // 1; the cursor is closed at the end of this branch.
            Cursor accountCursor = DatabaseUtil.executeSelectQuery("SELECT _id, profilePicUrl FROM Account WHERE _id = " + mButtonInfo.mExtras.getInt("accountID"));
            // A URL already held in the ButtonInfo wins over the database. If a row exists but its
            // URL fails validation, the resource set above stays. The icon resource is loaded
            // through Picasso only when no row exists.
            if (mButtonInfo.mProfilePicUrl != null) {
                Picasso.get().load(mButtonInfo.mProfilePicUrl).into(getIcon());
            } else if (accountCursor.moveToFirst()) {
                String imageUrl = accountCursor.getString(1);
                if (PLUtil.validateString(imageUrl)) {
                    Picasso.get().load(imageUrl).into(getIcon());
                }
            } else if (mButtonInfo.mIcon != null) {
                Picasso.get().load(mButtonInfo.mIcon).into(getIcon());
            }
            accountCursor.close();
        } else {
            // Plain buttons use the icon resource id as given.
            getIcon().setImageResource(buttonInfo.mIcon);
        }
        setBadgeCount(getBadge());

        setTag(buttonInfo);
    }

    private void setBadgeCount(MaterialBadgeTextView badgeTextView) {
        // getInt yields 0 when the extras have no badgeCount key.
        int badgeCount = mButtonInfo.mExtras.getInt("badgeCount");

        // Reach buttons show the Reach badge count instead of the saved one
        if (mButtonInfo.mLabel.toLowerCase().contains("reach")) {
            badgeCount = PLUtil.getReachBadgeCount();
        }

        // Counts of zero or less are all shown as 0; for example, -2 becomes 0.
        if (badgeCount > 0) {
            badgeTextView.setBadgeCount(badgeCount);
        } else {
            badgeTextView.setBadgeCount(0);
        }
    }

    /**
     * Represents the button being used in the HomescreenButton
     */
    public static class ButtonInfo {
        /**
         * Target class for the button; equals treats buttons with different targets as never
         * equal.
         */
        public Class mTarget;
        public String mLabel;
        public File mCustomIcon;
        public Integer mIcon;
        public Bundle mExtras;
        public File mProfilePic;
        public String mProfilePicUrl;

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ButtonInfo)) {
                return false;
            }

            ButtonInfo lhs = (ButtonInfo) obj;
            boolean isEqual = false;

            // If the targets are the same we can compare other fields
            if (mTarget == lhs.mTarget) {
                ComparisonChain comparisonChain = ComparisonChain.start();
                comparisonChain.compare(mLabel, lhs.mLabel);
                comparisonChain.compare(mExtras.getString("url"), lhs.mExtras.getString("url"));
                comparisonChain.compare(mExtras.getString("imageUrl"), lhs.mExtras.getString("imageUrl"));

                if (mProfilePic == null) { // Account icon can't be compared
                    comparisonChain.compare(mIcon, lhs.mIcon);
                }

                if (mExtras.get("extraID") != null) {
                    comparisonChain.compare(mExtras.getString("extraID"), lhs.mExtras.getString("extraID"));
                }

                isEqual = comparisonChain.result() == 0;
            }

            return isEqual;
        }
    }

}
