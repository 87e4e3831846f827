/*
 * Sets a button enabled or disabled with one static call.
 */
package net.dorrilin.common.loginotp;

import android.widget.Button;

public class PLButtonUtils {

	public static void enableButton(Button button, boolean enable) {
		button.setEnabled(enable);
	}
}
