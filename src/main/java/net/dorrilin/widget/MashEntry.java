/*
 * Gives a RelativeLayout a fixed 4:3 landscape shape by rewriting both measure specs before the
 * normal measure pass. It also supplies a repeating set of five background colors chosen by index.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.dorrilin.ardsleyschools.R;

/**
 * A list entry whose height is three quarters of its width.
 */
public class MashEntry extends RelativeLayout {

    private static final int[] COLORS = new int[] {
        R.color.mash_green,
        R.color.mash_turquoise,
        R.color.mash_orange,
        R.color.mash_blue,
        R.color.mash_purple,
    };

    public MashEntry(Context context) {
        super(context);
    }

    public MashEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MashEntry(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int baseWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Height is derived from the width
        int baseHeight = (int) Math.round(baseWidth * 0.75);

        //noinspection SuspiciousNameCombination
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY);
        // Both specs are EXACTLY, so the height the parent offered is ignored.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(baseHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static int backgroundColorForIndex(int i) {
        // Returns a color resource id and repeats every five entries; for example, index 7 gives 7
        // % 5 = 2, which is mash_orange.
        return COLORS[i % COLORS.length];
    }
}
