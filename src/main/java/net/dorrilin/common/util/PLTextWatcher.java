package net.dorrilin.common.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public class PLTextWatcher {

	/** A watcher of the field that enables the button while the field holds text. */
	public static TextWatcher getTextWatcher(final EditText field, final Button button) {
		return new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s) {
				button.setEnabled(field.length() > 0);
			}
		};
	}
}
