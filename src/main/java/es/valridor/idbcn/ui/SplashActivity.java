/*
 * Splash screen that checks the app version with the server before opening the main tabs. onCreate
 * resets the stored PIN-ok date, initialises the network factory and starts the analytics session.
 * Each onResume then calls "/init", and the callback does one of three things: shows an update
 * popup and finishes, stays on the splash while a server-sent forced-update popup is shown, or
 * moves on to MainTabActivity. The stayInSplash and finishApp fields carry these decisions from
 * the JSON handling to the navigation step.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Factory;
import es.valridor.idbcn.MainTabActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.JSON;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	// Splash screen duration
	private static final int SPLASH_TIME = 0;

	private Handler splashHandler;

	private boolean stayInSplash = false;
	private boolean finishApp = false;
	/**
	 * Time of the latest onResume, used by continueApp to work out how much of SPLASH_TIME is
	 * left.
	 */
	private long onResumeTime = 0;

	private Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mobile.updateLanguage(this.getApplicationContext());
		// Remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		context = this;
		splashHandler = new Handler();
		Mobile.resetPinOkDate(context);
		Factory.init(this);
		// Start session
		FlurryAgent.onStartSession(this.getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeTime = System.currentTimeMillis();
		// Cleared on every resume so a forced-update popup from an earlier round does not keep the
		// splash open; parseParams may set it again.
		stayInSplash = false;

		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject json) {

				// A null response or a JSONException skips all checks and, unless finishApp was
				// already set, falls through to continueApp, so a failed /init still opens the
				// app.
				if (json != null) {
					try {
						// 200: update required, 201: security update required, 0: OK
						if (json.getInt("error") == 200) {
							Util.showPopupWithButton(
									context,
									context.getString(R.string.update_version_title),
									context.getString(R.string.new_conditions_update_version_info),
									context.getString(R.string.accept),
									"market://details?id=cat.bcn.idbcn");
							finishApp = true;
						} else if (json.getInt("error") == 201) {
							Util.showPopupWithButton(
									context,
									context.getString(R.string.update_version_title),
									context.getString(R.string.security_update_version_info),
									context.getString(R.string.accept),
									"market://details?id=cat.bcn.idbcn");
							finishApp = true;
						} else if (json.getInt("error") == 0) {
							// On success the real payload sits under "response", which carries its
							// own "error" code; that code must also be 0 before Config is loaded.
							json = json.getJSONObject("response");
							if (json.getInt("error") == 0) {
								parseParams(json);
							}
						}
					} catch (JSONException e) {
					}
				} 
				
				// While a forced-update popup is showing, the activity neither finishes nor
				// continues to the main screen.
				if (!stayInSplash) {
					if (finishApp) {
						finish();
					} else {
						continueApp();
					}
				}
			}
		}, this);

		rt.execute("/init");

	}
	
	protected void continueApp() {
		long now = System.currentTimeMillis();
		// Remaining splash time, never negative: with SPLASH_TIME 0 and 300 ms since onResume,
		// max(0, 0 - 300) gives 0, so the main screen opens at once.
		long delay = Math.max(0, SPLASH_TIME - (now - onResumeTime));
		splashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Mobile.setDefaultLanguage(getApplicationContext());
				Intent i = new Intent(SplashActivity.this, MainTabActivity.class);
				// CLEAR_TOP together with SINGLE_TOP reuses an existing MainTabActivity and
				// removes the activities above it, instead of stacking a new copy.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();

			}
		}, delay);
	}

	private void parseParams(JSONObject r) {
		JSON json = new JSON(r);
		Config config = Config.getInstance();
		config.load(json);

		// Config.load sets fu_title only when the server sends a forceUpdate title, so a non-null
		// title triggers the popup and holds the splash.
		if (config.fu_title != null) {
			Util.showPopupWithButton(getApplicationContext(), config.fu_title, config.fu_message, config.fu_button, config.fu_url);
			stayInSplash = true;
		}

	}
}
