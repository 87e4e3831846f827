/*
 * Supplies the app's choices to the shared district chooser: whether an organization needs login,
 * and which login or home screen to open.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Boolean organizationRequiresLogin() {
		// Login is required when forced or when public information is disabled.
		return PLUtil.isLoginForced() || ! PLUtil.isPublicInfoEnabled();
	}

	@Override
	protected void goToLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
	}

	@Override
	protected void goToHomescreen() {
		Intent intent = new Intent(this, HomeScreen.class);
		startActivity(intent);
	}
}
