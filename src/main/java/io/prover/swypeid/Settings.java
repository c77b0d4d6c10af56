/*
 * Static app settings and builders for the shared auth screens. authActivityIntent wraps the
 * preferences from authActivityPreferences, which return to MainActivity. preferencesPages gives
 * the settings screens in order: buy, referrals, app settings.
 */
package io.prover.swypeid;

import android.content.Context;
import android.content.Intent;

import io.prover.common.prefs.IPreferencesPage;
import io.prover.common.v1.auth.AuthActivity;
import io.prover.common.v1.auth.AuthActivityPreferences;
import io.prover.common.v1.auth.AuthPage;
import io.prover.common.v1.auth.AuthPageType;
import io.prover.common.v1.prefs.buysend.BuyProofPage;
import io.prover.common.v1.prefs.referals.ReferalsPage;
import io.prover.swypeid.help.SwypeIdHelperPage;
import io.prover.swypeid.settings.SwypeIdSettingsPage;

public interface Settings{
	boolean REPORT_ON_SHOW_LOG = true;
	boolean USE_USERX = false;

	static Intent authActivityIntent(Context context, AuthPageType pageType) {
		Intent intent = new Intent(context, AuthActivity.class);
		// The page extra is added only for a non-null type; without it, AuthActivity gets only the
		// preferences.
		intent.putExtra("authPrefs", authActivityPreferences());
		if(pageType!=null) {
			AuthPage page = new AuthPage(pageType, R.drawable.ic_swype_id);
			intent.putExtra("page", page);
		}
		return intent;
	}

	static AuthActivityPreferences authActivityPreferences(){
		return new AuthActivityPreferences(
				MainActivity.class,
				new SwypeIdHelperPage());
	}

	static IPreferencesPage[] preferencesPages(Context context, String camcorderVersion){
		return new IPreferencesPage[]{
				new BuyProofPage(),
				new ReferalsPage(Settings.authActivityIntent(context, AuthPageType.Login)),
				new SwypeIdSettingsPage(camcorderVersion)
		};
	}

	boolean SHOW_CONTRAST_HELPER = false;
	boolean SHOW_GAME = true;
	boolean SHOW_CLAPPERBOARD = false;
	boolean SHOW_DEFECT = false;

	/**
	 * Colours are ARGB ints, all fully opaque.
	 */
	int[] TEMPLATE_ACTOR_COLORS = {
			0xff673AB7,
			0xff3391FF,
			0xffff27B0,
	};
}
