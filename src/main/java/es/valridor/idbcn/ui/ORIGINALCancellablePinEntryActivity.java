/*
 * Collects a four-digit PIN and, depending on the int "pinEntryMode" extra, verifies it against
 * the stored PIN, asks for a new PIN twice, or verifies it before signing a push token. After a
 * correct PIN it either returns a result to the caller (smart mode) or runs the follow-up named by
 * the "pinAction" extra, such as opening the menu, confirming a block or revoke, or answering a
 * push authentication. The mode field decides how processPin treats each entry and which texts
 * changeMode shows. newPIN carries the first entry to the confirmation step, and nextAction is
 * read once in onCreate and used by each later step. Running out of attempts blocks an accredited
 * identity and revokes any other through REST calls whose callbacks update the stored status.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.menu.MenuItemListActivity;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ORIGINALCancellablePinEntryActivity extends Activity {

	public static final String PROCEDENCE = "PROCEDENCE";
	public static final String PUSH = "FROM_PUSH";
	/**
	 * Request codes passed to startActivityForResult for the confirmation popup, so
	 * onActivityResult can tell an unsubscribe confirmation (0) from a block confirmation (1).
	 */
	private static int UNSUBSCRIBE_REQUEST_CODE = 0;
	private static int BLOCK_REQUEST_CODE = 1;
	/**
	 * Values of the "pinEntryMode" extra and of mode; AUTHENTICATE and IDENTIFY verify an existing
	 * PIN, FIRST and SECOND capture a new one.
	 */
	public static final int PIN_MODE_AUTHENTICATE = 0;
	public static final int PIN_MODE_FIRST = 1;
	public static final int PIN_MODE_SECOND = 2;
	public static final int PIN_MODE_IDENTIFY = 3;

	private int mode = PIN_MODE_AUTHENTICATE;

	private TextView info;
	private TextView explain;
	private TextView attempts;
	private TextView title;
	private CheckBox showSecurityInfoCheckBox;
	private String nextAction;
	/**
	 * First entry of a new PIN, kept while mode is PIN_MODE_SECOND so the second entry can be
	 * compared with it.
	 */
	private String newPIN = "";
	/**
	 * Push token to be signed in pushAutentication; only filled in identify mode.
	 */
	private String token = "";;
	private String alert = "";;
	
	public static final String SMART_MODE_KEY = "IS_SMART_MODE";
	public static final String PIN_OK_KEY = "HAS_SET_CORRECT_PIN";
	
	/**
	 * When true, a correct PIN only returns RESULT_OK to the caller instead of running nextAction.
	 */
	private boolean smartMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	

		// Runs before super.onCreate and setContentView, so any locale it applies is in place when
		// the layout strings are loaded.
		Mobile.updateLanguage(getApplicationContext());
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Computed before the extras are parsed; checkIfLogged reads "pinAction" and PROCEDENCE
		// straight from the intent.
		boolean logged = checkIfLogged();

		setContentView(R.layout.activity_pin_cancellable_entry);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		info = (TextView) findViewById(R.id.activity_pin_entry_info);
		explain = (TextView) findViewById(R.id.activity_pin_entry_explain);
		attempts = (TextView) findViewById(R.id.activity_pin_entry_explain_attempts);
		title = (TextView) findViewById(R.id.activity_pin_entry_title);
		showSecurityInfoCheckBox = (CheckBox) findViewById(R.id.activity_pin_entry_cancellable_hidde_alert_checkbox);
		initializeshowSecurityInfoCheckBox(getApplicationContext());

		// Choosing a new PIN starts from a fresh attempts counter and no stored PIN, before
		// changeMode below reads the remaining attempts.
		if (getIntent().getIntExtra("pinEntryMode", PIN_MODE_AUTHENTICATE) == PIN_MODE_FIRST) {
			Mobile.resetAttempts(getApplicationContext());
			Mobile.resetPin(getApplicationContext());
		}

		Bundle extras = getIntent().getExtras();
		
		/*
		 * This activity can be called in 2 different ways:
		 * 
		 * 1. With IS_SMART_MODE on; then it will just check the pin and finish
		 *    returning the result.
		 * 2. IS_SMART_MODE off; then will continue the next action.
		 */
		if (null != extras) {
			smartMode = extras.getBoolean(SMART_MODE_KEY);
			// getInt without a default yields 0 when the key is absent, which is
			// PIN_MODE_AUTHENTICATE.
			mode = extras.getInt("pinEntryMode");
			if (mode == PIN_MODE_IDENTIFY) {
				nextAction = extras.getString("pinAction");
				token = extras.getString("token");
				alert = extras.getString("alert");
				// changeMode does not set info in identify mode, so this alert text stays visible.
				info.setText(alert);
			} else if (mode == PIN_MODE_FIRST || mode == PIN_MODE_AUTHENTICATE) {
				nextAction = extras.getString("pinAction");
			}
			changeMode(mode);
		}

		// A logged-in user skips the PIN: smart mode returns RESULT_OK without the PIN_OK_KEY
		// extra, otherwise the screen is made transparent and the action runs at once; with no
		// nextAction the PIN screen stays.
		if (logged) {
			if (smartMode) {
				
				// If IS_SMART_MODE, we just check the pin and finish.
				setResult(RESULT_OK);
				finish();
				
			} else if (null != nextAction) {
				
				// If IS_SMART_MODE off, we're gonna execute the next action
				setContentView(R.layout.transparent_background);
				nextActionActivity(nextAction);
				
			}
			
		} else {

				// Here only a negative count blocks, while pinEnteredIncorrectly blocks once the
				// count is below 1.
				if (Mobile.getRemainingAttempts(getApplicationContext()) < 0) {
					blockUser();
				}
		}
	}

	/**
	 * Changing the PIN or arriving from a push always asks for the PIN, even when Mobile reports
	 * the user as logged in.
	 */
	private boolean checkIfLogged() {
		// true when logged, not changing the PIN and not coming from a push
		return !"changePIN".equals(getIntent().getExtras().getString("pinAction"))
			&& Mobile.checkIfLogged(getApplicationContext())
			&& !PUSH.equals(getIntent().getExtras().getString(PROCEDENCE));
	}

	/**
	 * Shorter input only refreshes the view; a full four-digit entry is acted on by mode: FIRST
	 * rejects the current PIN and otherwise moves to SECOND, SECOND compares with newPIN,
	 * AUTHENTICATE and IDENTIFY check the stored PIN.
	 */
	private void processPin(String pin) {
		
		updatePinView(pin);
		
		if (pin.length() == 4) {
			
			// reset pin view
			clearEditText();
			
			if (mode == PIN_MODE_FIRST) {
				// A new PIN that matches the current one is refused and the first step is shown
				// again.
				if (Mobile.checkPin(this, pin)) {
					Util.alertError(getApplicationContext(), R.string.activity_pin_entry_first_info);
					changeMode(PIN_MODE_FIRST);
				} else {
					newPIN = pin;
					changeMode(PIN_MODE_SECOND);
				}
				
			} else if (mode == PIN_MODE_SECOND) {
				if (newPIN.equals(pin)) {
					setPinAsEntered();
				} else {
					// On a mismatch both entries start over; newPIN is overwritten by the next
					// first entry.
					mode = PIN_MODE_FIRST;
					changeMode(mode);
					Util.alertError(getApplicationContext(), R.string.activity_pin_identity_pin_not_match);
				}
				
			} else if (mode == PIN_MODE_AUTHENTICATE
					|| mode == PIN_MODE_IDENTIFY) {

				if (Mobile.checkPin(this, pin)) {
					pinEnteredCorrectly();
					return;
				} else {
					pinEnteredIncorrectly();
				}
			}
		}

	}

	/**
	 * Smart mode returns RESULT_OK with PIN_OK_KEY set to true. For changePIN, the verified old
	 * PIN leads into the new-PIN steps; for "acredited" the key is saved and the status set before
	 * finishing; any other action goes to nextActionActivity.
	 */
	private void pinEnteredCorrectly() {
		
		//Check if launcher asked for smart action.
		FlurryAgent.logEvent("pin_ok");
		
		if (smartMode) {
			Intent i = new Intent();
			i.putExtra(PIN_OK_KEY, true);
			setResult(RESULT_OK, i);
			finish();
		} else {

			if (nextAction.equals("changePIN")) {
				FlurryAgent.logEvent("identity_pin_changed");
				clearEditText();
				attempts.setVisibility(View.GONE);
				mode = PIN_MODE_FIRST;
				changeMode(mode);
				
			} else if (nextAction.equals("acredited")) {
				Mobile.registerToAccreditted = false; 
				Mobile.savePrivateKey(getApplicationContext());
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
				Util.alert(getApplicationContext(), R.string.activity_caid_confirmed);
				finish();
				
			} else {
				
				nextActionActivity(nextAction);
			}
		}

	}

	private void updatePinView(String pin){}

	/**
	 * The remaining count is read after the failed check; for example, a value of 1 shows the
	 * one-attempt text and an error alert, while 0 hides the keyboard and blocks.
	 */
	private void pinEnteredIncorrectly() {
		
		clearEditText();

		int remainAttempts = Mobile.getRemainingAttempts(this);
		setAttemptsText(remainAttempts);

		if (remainAttempts < 1) {

			hideKeyBoard();
			blockUser();
		} else {
			Util.alertError(getApplicationContext(), getApplicationContext()
					.getString(R.string.pin_entry_error));
		}
	}

	/**
	 * Stores the confirmed new PIN, then applies the status change that belongs to nextAction; any
	 * action not listed only stores the PIN before finishing.
	 */
	private void setPinAsEntered() {
		
		hideKeyBoard();
		// Read before setPin is called; the changePIN branch passes it to updatePrivateKey as the
		// old PIN.
		String oldPin = Mobile.lastPin;
		// Integer.parseInt drops leading zeros, so an entry of "0420" is passed on as 420.
		int pin = Integer.parseInt(newPIN);
		Mobile.setPin(this, pin);

		if (nextAction.equals("register")) { // NEW PIN
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REGISTERED);
			
			FlurryAgent.endTimedEvent("time_to_register");
			
			Mobile.refreshPush(getApplicationContext());

		} else if (nextAction.equals("acredited")) { // NEW PIN and OVERWRITE
			
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_recovered);
			Mobile.refreshPush(getApplicationContext());

		} else if (nextAction.equals("unlocked")) {

			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);

		} else if (nextAction.equals("changePIN")) {
			
			// Re-encrypt the private key with the new PIN
			Mobile.updatePrivateKey(getApplicationContext(), oldPin);
		}

		finish();
	}

	/**
	 * Counts are only shown in the verifying modes and only for 3, 2 or 1; any other count, such
	 * as 5, leaves the previous text in place, and the PIN-setting modes clear it.
	 */
	private void setAttemptsText(int remainAttempts) {
		switch (mode) {
		case PIN_MODE_AUTHENTICATE:
		case PIN_MODE_IDENTIFY:
			if (remainAttempts == 3) {
				attempts.setText(R.string.activity_pin_entry_attempts_3);
			}
			if (remainAttempts == 2) {
				attempts.setText(R.string.activity_pin_entry_attempts_2);
			} else if (remainAttempts == 1) {
				attempts.setText(R.string.activity_pin_entry_attempts_1);
			}
			break;
		default:
			attempts.setText("");
			break;
		}
	}

	/**
	 * Sets mode and refreshes the attempts line before the texts, so the count shown always
	 * matches the new mode.
	 */
	private void changeMode(int pinEntryType) {
		mode = pinEntryType;
		int remainAttempts = Mobile.getRemainingAttempts(this);
		setAttemptsText(remainAttempts);
		switch (mode) {
		case PIN_MODE_AUTHENTICATE:
			title.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_verify_title));
			info.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_verify_info));
			explain.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_verify_explain));
			break;
		case PIN_MODE_FIRST:
			title.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_first_title));
			info.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_first_info));
			explain.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_first_explain));
			break;
		case PIN_MODE_SECOND:
			title.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_second_title));
			info.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_second_info));
			explain.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_second_detail));
			break;
		// Only title and explain change here; info keeps the alert set in onCreate.
		case PIN_MODE_IDENTIFY:
			title.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_verify_info));
			explain.setText(getApplicationContext().getString(
					R.string.activity_pin_entry_identify_from_web));
			break;
		}
	}

	private void clearEditText(){}

	/**
	 * The block and unsubscribe actions open a confirmation popup and leave this activity open
	 * until onActivityResult; "menu" opens the menu and finishes; "push_authentication" signs the
	 * token; any other value just finishes.
	 */
	private void nextActionActivity(String nextAction) {
		if (nextAction.equals("block_identity")) {
			showTwoButtonsPopup(getApplicationContext(),
					getString(R.string.activity_pin_sure_block_identity_title),
					getString(R.string.activity_pin_sure_block_identity),
					BLOCK_REQUEST_CODE);
		} else if (nextAction.equals("unsubscribe")) {
			showTwoButtonsPopup(getApplicationContext(),
					getString(R.string.activity_pin_sure_revocke_identity_title),
					getString(R.string.activity_pin_sure_revocke_identity),
					UNSUBSCRIBE_REQUEST_CODE);
		} else if (nextAction.equals("menu")) {

			Intent i = new Intent(this, MenuItemListActivity.class);
			startActivity(i);
			finish();
		}
		else if (nextAction.equals("push_authentication")) {
			pushAutentication();
		}
		else if (nextAction.equals("menu")) {

			Intent i = new Intent(this, MenuItemListActivity.class);
			startActivity(i);
			finish();
		} else {
			finish();
		}
	}

	private void showTwoButtonsPopup(Context context, String title,
			String msg, int forResult) {
		Intent pp = new Intent(this, PopupMessageTwoButtonsActivity.class);
		pp.putExtra("title", title);
		pp.putExtra("body", msg);
		// The request code comes back to onActivityResult to pick which confirmed action to run.
		startActivityForResult(pp, forResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled popup or one without data leaves this activity open; any RESULT_OK reply
		// finishes it, confirmed or not.
		if (resultCode == RESULT_OK && null != data) {

			// 0 means the user confirmed the action in the popup
			int result = data.getIntExtra("result", 1);
			if (result == 0) {
				if (requestCode == UNSUBSCRIBE_REQUEST_CODE) {
					// false means the success message is shown to the user.
					unsubscribeIdentity(false);
				} else if (requestCode == BLOCK_REQUEST_CODE) {
					blockIdentity(false);
				}
			}
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideKeyBoard();
		finish();
	}

	/**
	 * Signs the push token with the last PIN and the mobile data; a null signature shows an error
	 * and marks the identity unregistered, an exception shows a different error, and only a
	 * non-null signature is sent for verification.
	 */
	private void pushAutentication() {
		String sig = null;
		try {
			sig = Crypt
					.sign(getApplicationContext(), 
							token,
							Mobile.lastPin,
							Mobile.getMobile(getApplicationContext()));

			if (null == sig) {
				Util.alertError(this, R.string.signature_invalid);
				Mobile.setStatus(this, Mobile.STATUS_UNREGISTERED);
			}

		} catch (Exception e) {
			Util.alertError(this, R.string.signature_error);
		}

		if (null != sig) {
			callProcedureVerification(token, sig);
		}
	}
	
	/**
	 * Sends ticket and signature to the verification service; a null JSON means the server was not
	 * reached, status 0 means success, and the activity finishes in every case once the reply
	 * arrives.
	 */
	private void callProcedureVerification(String ticket, String sig) {
		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {
			@Override
			public void onPostExecute(int status, JSONObject json) {
				if (null != json) {
					int message = R.string.authentication_succeeded;
					if (status != 0) {
						message = R.string.authentication_failed;
						Util.alertError(getApplicationContext(), message);
					} else {
						Util.alert(getApplicationContext(), message);
					}

				} else {
					Util.alertError(getApplicationContext(), R.string.server_connect_error);
				}
				finish();
			}
		}, this);

		rt.addParameter("ticket", ticket);
		rt.addParameter("sig", sig);
		rt.execute("/verification/user");
	}
	
	/**
	 * Error codes 0, 102 and 103 all count as revoked and set STATUS_REVOKED; force only hides the
	 * success message. Any other code shows an error, with its own text for 101.
	 */
	private void unsubscribeIdentity(boolean force) {
		final boolean forceBlock = force;
		RTidbcn callForREvoke = new RTidbcn(new DefaultRestTaskListener() {
			@Override
			public void onPostExecute(int status, JSONObject json) {
				if (json != null) {
					int errorCode;
					String displayMessage;
					try {
						errorCode = json.getInt("error");

						switch (errorCode) {
						case 0:
						case 102:
						case 103:
							if (!forceBlock)
								Util.alertInformation(getApplicationContext(),getApplicationContext().getString(R.string.activity_pin_identity_revocked));
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);
							break;
						default:
							// getString throws when "cause" is absent, so such a reply ends in the
							// catch below and shows the bad-response message instead.
							json.getString("cause");
							switch (errorCode) {
							case 101:
								displayMessage = getApplicationContext().getString(R.string.revoke_101);
								break;
							default:
								displayMessage = getApplicationContext().getString(R.string.revoke_default);
							}
							Util.alertError(getApplicationContext(),displayMessage);
						}
					} catch (JSONException ec) {
						Util.alertError(getApplicationContext(),R.string.server_bad_response);
					}
				} else {
					Util.alertError(getApplicationContext(),R.string.server_connect_error);
				}
			}
		}, this);
		callForREvoke.addMobile(getApplicationContext());
		callForREvoke.execute("/user/revoke");
	}

	/**
	 * Blocks the identity by calling the server lock service.
	 * 
	 * When force is true no confirmation message is shown to the user.
	 * 
	 * @param force
	 */
	private void blockIdentity(boolean force) {
		final boolean forceBlock = force;
		RTidbcn callForLock = new RTidbcn(new DefaultRestTaskListener() {
			@Override
			public void onPostExecute(int status, JSONObject json) {
				if (json != null) {
					int errorCode;
					String displayMessage;
					try {
						errorCode = json.getInt("error");

						// Codes 0 and 102 count as blocked; STATUS_BLOCKED is set even when
						// forced, only the analytics event and message are skipped.
						switch (errorCode) {
						case 0:
						case 102:
							if (!forceBlock) {
								FlurryAgent.logEvent("identity_blocked");
								Util.alert(getApplicationContext(), R.string.activity_pin_identity_blocked);
							}
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);
							break;
						default:
							// A failure reply without "cause" throws here and shows the
							// bad-response message.
							json.getString("cause");
							switch (errorCode) {
							case 101:
								displayMessage = getApplicationContext().getString(R.string.lock_101);
								break;
							case 103:
								displayMessage = getApplicationContext().getString(R.string.lock_103);
								break;
							default:
								displayMessage = getApplicationContext().getString(R.string.lock_default);
							}
							Util.alertError(getApplicationContext(),displayMessage);
						}
					} catch (JSONException ec) {
						Util.alertError(getApplicationContext(),R.string.server_bad_response);
					}
				} else {
					Util.alertError(getApplicationContext(),R.string.server_connect_error);
				}
			}
		}, this);
		callForLock.addMobile(getApplicationContext());
		callForLock.execute("/user/lock");
	}

	/**
	 * An accredited identity is blocked and any other is revoked, both without a confirmation
	 * popup. The activity finishes straight after starting the request, so the callbacks show
	 * their alerts through the application context, which outlives this activity.
	 */
	private void blockUser() {
		FlurryAgent.logEvent("pin_bloqued");
		if (Mobile.getStatus(getApplicationContext()) == Mobile.STATUS_ACCREDITED) {
			Util.alertError(getApplicationContext(), getApplicationContext()
					.getString(R.string.activity_pin_entry_attempts_blocked));
			blockIdentity(true);// Block automatically without asking
		} else {
			Util.alert(getApplicationContext(), getApplicationContext()
					.getString(R.string.activity_pin_entry_attempts_revoked));
			unsubscribeIdentity(true); // Revoke without asking
		}
		finish();
	}

	private void initializeshowSecurityInfoCheckBox(Context app) {
		Util.getBooleanPreference("show_security_info",app);
		showSecurityInfoCheckBox = (CheckBox) findViewById(R.id.activity_pin_entry_cancellable_hidde_alert_checkbox);
	}

	private void hideKeyBoard(){}
}
