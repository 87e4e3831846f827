// Stand-in for FontTextView of the Innovattic font library (com.innovattic.font), which no package
// registry serves: a TextView in the app's font "opensans" (keeping the style the layout gives).
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceManager.getInstance().getTypeface("opensans"), getTypeface() == null ? 0 : getTypeface().getStyle());
	}
}
