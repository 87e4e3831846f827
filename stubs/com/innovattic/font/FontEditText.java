// Stand-in for FontEditText of the Innovattic font library (com.innovattic.font), which no package
// registry serves: an EditText in the app's font "opensans".
package com.innovattic.font;

import android.content.Context;
import android.widget.EditText;

public class FontEditText extends EditText {

	public FontEditText(Context context) {
		super(context);
		setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
	}
}
