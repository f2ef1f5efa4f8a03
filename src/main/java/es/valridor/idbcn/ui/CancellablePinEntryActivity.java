/*
 * Runs a four-digit PIN pad that serves several flows chosen by the launching intent: creating a
 * PIN in two steps (enter, then confirm), checking the stored PIN before a follow-up action, or
 * confirming a push verification ticket. Each tap goes through keyBoardTouch into candidatePIN,
 * and processPin redraws the four dots and, once four digits are typed, branches on mode;
 * changeMode swaps the prompt texts. The fields mode, newPIN, nextAction and token carry state
 * between taps. On success the activity returns a result in smart mode, finishes, or dispatches
 * nextAction to the menu, a confirmation popup or a signed server call, while running out of
 * attempts blocks or revokes the identity on the server.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.menu.MenuItemListActivity;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CancellablePinEntryActivity extends Activity  {

	/**
	 * Intent extra keys: SMART_MODE_KEY makes the activity return a result instead of running
	 * nextAction, PIN_OK_KEY is set to true on that result, and a PROCEDENCE extra equal to PUSH
	 * makes checkIfLogged false, so the PIN is always asked.
	 */
	public static final String SMART_MODE_KEY = "IS_SMART_MODE";
	public static final String PIN_OK_KEY = "HAS_SET_CORRECT_PIN";
	public static final String PROCEDENCE = "PROCEDENCE";
	public static final String PUSH = "FROM_PUSH";

	// default, identity first, identity second
	public static final int PIN_MODE_AUTHENTICATE = 0;
	/**
	 * FIRST and SECOND are the enter and confirm steps of choosing a new PIN; IDENTIFY checks the
	 * PIN for a push ticket and uses the cancellable layout.
	 */
	public static final int PIN_MODE_FIRST = 1;
	public static final int PIN_MODE_SECOND = 2;
	public static final int PIN_MODE_IDENTIFY = 3;
	
	//Current status
	private int mode = PIN_MODE_AUTHENTICATE;
	/**
	 * newPIN keeps the first-step entry until the confirm step compares against it; candidatePIN
	 * holds the digits typed so far and is emptied by processPin whenever it reaches four.
	 */
	private String newPIN = "";
	/**
	 * Ticket from the intent; pushAutentication signs it and the verification calls send it as the
	 * "ticket" parameter.
	 */
	private String token = "";
	private String nextAction;
	private String alert = "";
	private String candidatePIN = "";
	private boolean smartMode = false;

	//texts
	private TextView info;
	private TextView attempts;
	private TextView explain;
	private TextView detail;
	
	/**
	 * Request codes given to showTwoButtonsPopup so onActivityResult can tell which confirmation
	 * popup answered.
	 */
	private static int UNSUBSCRIBE_REQUEST_CODE = 0;
	private static int BLOCK_REQUEST_CODE = 1;
	private static int PUSH_PIN_REQUEST_CODE = 2;
	
	
	private View digitOne;
	private View digitTwo;
    private View digitThree;
    private View digitFour;
    private Handler cancelPushHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate and before any layout is set, so whatever it changes on the
		// context is in place when the views below are inflated.
		Mobile.updateLanguage(getApplicationContext());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is false for changePIN, acredited or a push origin, so those flows always ask for the
		// PIN even when a session exists.
		boolean isLogged = checkIfLogged();

		if (getIntent().getExtras().getString("token") != null) 
			token = getIntent().getExtras().getString("token");

		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when the extra is absent, so a missing mode means
		// PIN_MODE_AUTHENTICATE.
		mode = bundle.getInt("pinEntryMode");

		//Set the layout of the pinEntry
		if (mode == PIN_MODE_AUTHENTICATE) {
			setContentView(R.layout.activity_new_pin_entry);
			initializeTextViews(getApplicationContext());
			detail.setText(getApplicationContext().getResources().getString(R.string.activity_pin_entry_verify_explain));
		}
		else if (mode == PIN_MODE_IDENTIFY) {
			setContentView(R.layout.activity_pin_cancellable_entry);
			initializeTextViews(getApplicationContext());	
			// The icon is fetched on a background thread and only applied if a bitmap comes back,
			// so the pad is usable at once.
			if (bundle.getString("urlIcon") != null) {
				ImageDownloader task = new ImageDownloader();
				task.execute(new String[] {bundle.getString("urlIcon")});
			}
			
		}
		else if (mode == PIN_MODE_FIRST || mode == PIN_MODE_SECOND) {
			setContentView(R.layout.activity_new_pin_entry);
			initializeTextViews(getApplicationContext());
		}

		// Must follow setContentView, because findViewById only searches the layout that is
		// currently set.
		initializePINFrame(getApplicationContext());
		initializeKeyBoard(getApplicationContext());

		if (bundle != null) {
			smartMode = bundle.getBoolean(SMART_MODE_KEY);
			mode = bundle.getInt("pinEntryMode");

			// Creating a new PIN first resets the attempt counter and the stored PIN.
			if (mode == PIN_MODE_FIRST) {
				Mobile.resetAttempts(getApplicationContext());
				Mobile.resetPin(getApplicationContext());
				nextAction = bundle.getString("pinAction");			
			}

			else if (mode == PIN_MODE_AUTHENTICATE) 
				nextAction = bundle.getString("pinAction");		
			
			else if (mode == PIN_MODE_IDENTIFY) {
				nextAction = bundle.getString("pinAction");
				token = bundle.getString("token");
				alert = bundle.getString("alert");
				// The push alert text is shown ahead of a fixed description string.
				info.setText(alert + " " + getResources().getString(R.string.push_description_message));
			}

			// Called only after nextAction is read, because in FIRST mode changeMode compares
			// nextAction to pick the detail text.
			changeMode(mode);
		}

		if (isLogged) {

			// With a session, smart mode returns RESULT_OK at once without the PIN_OK_KEY extra
			// that pinEnteredCorrectly adds.
			if (smartMode) {
				setResult(RESULT_OK);
				finish();
			}
			else if (nextAction != null) {				
				// A transparent layout replaces the pad while nextActionActivity opens a popup or
				// the next screen.
				setContentView(R.layout.transparent_background);
				nextActionActivity(nextAction);
			}

		}

		else {

			// A negative count is taken as already blocked; blockUser finishes the activity after
			// asking the server to block or revoke.
			int remainingAttempts = Mobile.getRemainingAttempts(getApplicationContext());

			//blocked
			if (remainingAttempts < 0) 
				blockUser();

			// In a push flow the warning popup opens right away; its answer comes back under
			// PUSH_PIN_REQUEST_CODE, where anything but RESULT_OK cancels the ticket.
			if (mode == PIN_MODE_IDENTIFY)
				showTwoButtonsPopup(getApplicationContext(), 
						getString(R.string.pin_warning_dialog_title), 
						getString(R.string.pin_warning_dialog_text), PUSH_PIN_REQUEST_CODE);
		}
		
		
		
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	// ----------------------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	// ----------------------------------------------------------------------------------------------------------

	private boolean checkIfLogged() {
		//If has been told to change de pin send directly the new pin dialog
		return !"changePIN".equals(getIntent().getExtras().getString("pinAction")) && !"acredited".equals(getIntent().getExtras().getString("pinAction")) && Mobile.checkIfLogged(getApplicationContext()) && !PUSH.equals(getIntent().getExtras().getString(PROCEDENCE));

	}

	/**
	 * Runs after every key press: it redraws the dots and acts only at exactly four digits.
	 * Example: in FIRST, 1234 is kept in newPIN and the mode becomes SECOND; typing 1234 again
	 * saves it, typing 1243 returns to FIRST with a mismatch error.
	 */
	private void processPin(String newPIN) {

		updatePinView(newPIN);

		if (newPIN.length() == 4) {
			// The frame is emptied before branching so each step and each retry starts with no
			// digits.
			clearPINFrame();
			if (mode == PIN_MODE_FIRST) {
				// parseInt cannot throw here because only the digit keys add characters. A new PIN
				// that passes checkPinWithoutPenalty is refused and the first step restarts.
				if (Mobile.checkPinWithoutPenalty(this, Integer.parseInt(newPIN))) {
					Util.alertError(getApplicationContext(), R.string.activity_pin_entry_first_detail);
					changeMode(PIN_MODE_FIRST);
				}
				else {
					this.newPIN = newPIN;
					changeMode(PIN_MODE_SECOND);
				}

			}
			else if (mode == PIN_MODE_SECOND) {
				if (this.newPIN.equals(newPIN))
					setPinAsEntered();				
				else {
					mode = PIN_MODE_FIRST;
					changeMode(mode);
					Util.alertError(getApplicationContext(), R.string.activity_pin_identity_pin_not_match);
				}
			}

			else if (mode == PIN_MODE_AUTHENTICATE || mode == PIN_MODE_IDENTIFY) { 
				// Only checkPin decides the outcome; after a failure pinEnteredIncorrectly reads
				// the updated remaining attempts.
				if (Mobile.checkPin(this, newPIN))
					pinEnteredCorrectly();
				else
					pinEnteredIncorrectly();				
			}
		}

	}

	/**
	 * In smart mode the caller gets RESULT_OK with PIN_OK_KEY; otherwise nextAction must be
	 * non-null, since it is compared with equals. changePIN sends the user on to the two-step
	 * new-PIN flow, acredited saves the key and status and finishes, and any other action is
	 * dispatched.
	 */
	private void pinEnteredCorrectly() {
		
		FlurryAgent.logEvent("pin_ok");

		//When the pin is set from ouside an intent is sent to notify the correct result
		if (smartMode) {
			Intent data = new Intent();
			data.putExtra(PIN_OK_KEY, true);
			setResult(RESULT_OK, data);
			finish();
		}

		//Check which action has to do next
		else if (nextAction.equals("changePIN")) {
			FlurryAgent.logEvent("identity_pin_changed");
			clearPINFrame();
			// The counter is hidden because the new-PIN steps do not use it.
			attempts.setVisibility(View.GONE);
			mode = PIN_MODE_FIRST;
			changeMode(mode);
		}

		else if (nextAction.equals("acredited")) {
			Mobile.registerToAccreditted = false;
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_confirmed);
			finish();
		}

		else			
			nextActionActivity(nextAction);

	}

	/**
	 * Example: with one attempt left the attempts_1 text and an error are shown; once the count
	 * drops below one the identity is blocked or revoked and the activity finishes.
	 */
	private void pinEnteredIncorrectly() {
		clearPINFrame();
		int remainingAttempts = Mobile.getRemainingAttempts(this);
		setAttemptsText(remainingAttempts);
		if (remainingAttempts < 1) {
			hideKeyBoard();
			blockUser();
		}

		else
			Util.alertError(getApplicationContext(), getApplicationContext().getString(R.string.pin_entry_error));
	}

	private void setPinAsEntered() {

		hideKeyBoard();
		
		// Read before setPin replaces it, because the changePIN branch passes the old value to
		// updatePrivateKey.
		String previousPin = Mobile.lastPin;
		
		// Save the new pin
		Mobile.setPin(this, Integer.parseInt(newPIN));

		// register, acredited and unlocked each save the private key, set a status and refresh
		// push; they differ in the status and message, and only register ends the timed event.
		if (nextAction.equals("register")) {
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REGISTERED);
			FlurryAgent.endTimedEvent("time_to_register");
			Mobile.refreshPush(getApplicationContext());
		}

		else if (nextAction.equals("acredited")) {
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_recovered);
			Mobile.refreshPush(getApplicationContext());
		}

		else if (nextAction.equals("unlocked")) {
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_unblocked);
			Mobile.refreshPush(getApplicationContext());
		}

		else if (nextAction.equals("changePIN")) 
			Mobile.updatePrivateKey(getApplicationContext(), previousPin);

		finish();
		
	}

	/**
	 * Only AUTHENTICATE and IDENTIFY show a counter, mapping 3, 2 and 1 to their texts; any other
	 * count leaves the text as it was, and other modes clear it.
	 */
	private void setAttemptsText(int remainAttempts) {

		switch (mode) {
		case PIN_MODE_AUTHENTICATE :
		case PIN_MODE_IDENTIFY :
			if (remainAttempts == 3) 
				attempts.setText(R.string.activity_pin_entry_attempts_3);
			if (remainAttempts == 2)
				attempts.setText(R.string.activity_pin_entry_attempts_2);
			else if (remainAttempts == 1)
				attempts.setText(R.string.activity_pin_entry_attempts_1);	
			break;

		default: 
			attempts.setText("");
			break;
		}

	}

	/**
	 * Every mode switch also refreshes the attempts text. FIRST chooses its detail text from
	 * nextAction, SECOND has fixed texts, and the other modes keep the texts set in onCreate.
	 */
	private void changeMode(int pinEntryType) {
		mode = pinEntryType;
		int remainAttempts = Mobile.getRemainingAttempts(this);
		setAttemptsText(remainAttempts);

		switch (mode) {
		case PIN_MODE_FIRST :
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_info));
			if (nextAction.equals("changePIN"))
				detail.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_detail));
			else 
				detail.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_explain));
			break;
		case PIN_MODE_SECOND :
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_second_info));
			detail.setText(getApplicationContext().getString(R.string.activity_pin_entry_second_detail));
			break;
		default :
			break;
		}

	}

	/**
	 * Resets the typed digits and shows all four dots empty.
	 */
	private void clearPINFrame() {
		candidatePIN = "";
		updatePinView(candidatePIN);
	}

	private void updatePinView(String candidatePIN) {
		
		// One dot is filled per typed digit: with "12", dots one and two are full and three and
		// four are empty. Lengths above four match no case and leave the dots as they are.
		switch (candidatePIN.length()) {

		case 0:
			digitOne.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitTwo.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitThree.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitFour.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			break;	

		case 1:
			digitOne.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitTwo.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitThree.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitFour.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			break;

		case 2:
			digitOne.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitTwo.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitThree.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			digitFour.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			break;	

		case 3:
			digitOne.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitTwo.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitThree.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitFour.setBackgroundResource(R.drawable.pin_cercle_blue_50);
			break;	

		case 4:
			digitOne.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitTwo.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitThree.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			digitFour.setBackgroundResource(R.drawable.pin_cercle_full_blue_50);
			break;

		}
		
	}

	private void hideKeyBoard() {
	}

	/**
	 * block_identity and unsubscribe first ask for confirmation through a popup, menu opens the
	 * menu screen and closes this one, push_authentication signs and sends the ticket, and any
	 * other value just finishes.
	 */
	private void nextActionActivity(String nextAction) {
		
		if (nextAction.equals("block_identity"))
			showTwoButtonsPopup(getApplicationContext(), 
					getString(R.string.activity_pin_sure_block_identity_title), 
					getString(R.string.activity_pin_sure_block_identity), BLOCK_REQUEST_CODE);

		else if (nextAction.equals("unsubscribe"))
			showTwoButtonsPopup(getApplicationContext(), 
					getString(R.string.activity_pin_sure_revocke_identity_title),
					getString(R.string.activity_pin_sure_revocke_identity), UNSUBSCRIBE_REQUEST_CODE);

		else if (nextAction.equals("menu")) {
			Intent i = new Intent(this, MenuItemListActivity.class);
			startActivity(i);
			finish();
		}
		
		else if (nextAction.equals("push_authentication"))
			pushAutentication();
		
		else if (nextAction.equals("menu")) {
			Intent i = new Intent(this, MenuItemListActivity.class);
			startActivity(i);
			finish();
		}

		else 
			finish();
		
	}
	
	/**
	 * Title and body go to the popup as extras; its answer arrives in onActivityResult under
	 * forResult.
	 */
	private void showTwoButtonsPopup(Context context, String title, String msg, int forResult) {
		Intent intent = new Intent(this, PopupMessageTwoButtonsActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("body", msg);
		startActivityForResult(intent, forResult);
	}
	
    
	/**
	 * For the push popup, RESULT_OK keeps the PIN pad open; for the other popups an int extra
	 * "result" of 0 means confirmed, and a missing extra reads as 1, so nothing is sent. A result
	 * other than RESULT_OK finishes.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == PUSH_PIN_REQUEST_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				//The user misses the pin
				RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {						
					// The cancel call's reply is ignored and the activity finishes without waiting
					// for it.
					@Override
					public void onPostExecute(int result, JSONObject response) { }
				}, this);
				rt.addParameter("ticket", token);
				rt.addParameter("sig", "");
				rt.execute("/verification/cancel");
				finish();
			}
			
		} else if(resultCode == RESULT_OK){
	        if(data != null){
	        	int result = data.getIntExtra("result", 1);
	        	if(result == 0){
	        		// forceBlock false lets the listener show its own success message.
	        		if (requestCode == UNSUBSCRIBE_REQUEST_CODE)
	        			unsubscribeIdentity(false);
	        		else
						if (requestCode == BLOCK_REQUEST_CODE)
							blockIdentity(false);
	        	}
	        	finish();
	        }
	    } else 
	    	finish();
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		hideKeyBoard();
		finish();
	}

	/**
	 * Signs the ticket with Mobile.lastPin and the mobile data. A null signature shows an error
	 * and sets the status to unregistered, an exception shows a different error, and the ticket is
	 * sent only when a signature exists.
	 */
	private void pushAutentication() {
		String signature = null;
		try {
			//Sign token
			signature = Crypt.sign(getApplicationContext(), token, Mobile.lastPin, Mobile.getMobile(getApplicationContext()));
			if (signature == null) {
				Util.alertError(this, R.string.signature_invalid);
				Mobile.setStatus(this, Mobile.STATUS_UNREGISTERED);
			}

		} catch (Exception e) {
			Util.alertError(this, R.string.signature_error);
		}

		if (signature != null)
			callProcedureVerification(token, signature);			
	}

	/**
	 * A null response means a connection error; otherwise result 0 shows success and any other
	 * value shows failure. The activity finishes in all three cases, once the reply arrives.
	 */
	private void callProcedureVerification(String ticket, String signature) {

		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {

				if (response != null) {
					
					int message = R.string.authentication_succeeded;
					if (result != 0) {
						message = R.string.authentication_failed;
						Util.alertError(getApplicationContext(), message);
					}
					else
						Util.alert(getApplicationContext(), message);
				}
				else 
					Util.alertError(getApplicationContext(), 
									R.string.server_connect_error);
				finish();

			}

		}, this);
		rt.addParameter("ticket", ticket);
		rt.addParameter("sig", signature);
		rt.execute("/verification/user");

	}

	/**
	 * Asks the server to revoke the identity. Error 0, 102 or 103 counts as success and sets
	 * STATUS_REVOKED; 101 gets its own message and any other code the default. A missing "error"
	 * or "cause" field throws JSONException and shows the bad-response error. forceBlock true
	 * hides the success message.
	 */
	private void unsubscribeIdentity(final boolean forceBlock) {

		RTidbcn callForREvoke = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {

				if (response != null) {

					try {

						int error = response.getInt("error");
						if (error != 0 && error != 102 && error != 103) {

							String message = response.getString("cause");
							switch (error) {

							case 101:
								message = getApplicationContext().getString(R.string.revoke_101);
								break;
							default:
								message = getApplicationContext().getString(R.string.revoke_default);
								break;

							}
							Util.alertError(getApplicationContext(), message);
						}
						else {
							if (!forceBlock)
								Util.alertInformation(getApplicationContext(), getApplicationContext().getString(R.string.activity_pin_identity_revocked));
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);
						}
					} catch (JSONException e) {
						Util.alertError(getApplicationContext(), R.string.server_bad_response);
					}
				}

				else 
					Util.alertError(getApplicationContext(), R.string.server_connect_error);

			}

		}, this);
		callForREvoke.addMobile(getApplicationContext());
		callForREvoke.execute("/user/revoke");

	}

	/**
	 * Same pattern as unsubscribeIdentity, but only 0 and 102 count as success, setting
	 * STATUS_BLOCKED; 101 and 103 have their own messages and other codes the default.
	 */
	private void blockIdentity(final boolean forceBlock) {

		RTidbcn callForLock = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {

				if (response != null) {

					try {

						int error = response.getInt("error");
						if (error != 0 && error != 102) {

							String message = response.getString("cause");
							switch (error) {

							case 101:
								message = getApplicationContext().getString(R.string.lock_101);
								break;
							case 102:
								message = getApplicationContext().getString(R.string.lock_102);
								break;
							case 103:
								message = getApplicationContext().getString(R.string.lock_103);
								break;
							default:
								message = getApplicationContext().getString(R.string.lock_default);
								break;
							}
							Util.alertError(getApplicationContext(), message);
						}
						else {
							if (!forceBlock) {
								FlurryAgent.logEvent("identity_blocked");
								Util.alert(getApplicationContext(), R.string.activity_pin_identity_blocked);
							}
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);
						}
					} catch (JSONException e) { Util.alertError(getApplicationContext(), R.string.server_bad_response); }
				}

				else 
					Util.alertError(getApplicationContext(), R.string.server_connect_error);
			}

		}, this);
		callForLock.addMobile(getApplicationContext());
		callForLock.execute("/user/lock");

	}

	/**
	 * An accredited identity is blocked, any other status is revoked; both calls pass forceBlock
	 * true, so only the notice shown here appears. The activity finishes at once and the server
	 * reply is handled later by the listener.
	 */
	private void blockUser() {
		FlurryAgent.logEvent("pin_bloqued");
		if (Mobile.getStatus(getApplicationContext()) == Mobile.STATUS_ACCREDITED) {
			Util.alertInformation(getApplicationContext(), getApplicationContext().getString(R.string.activity_pin_entry_attempts_blocked));
			blockIdentity(true);
		}

		else {
			Util.alert(getApplicationContext(), getApplicationContext().getString(R.string.activity_pin_entry_attempts_revoked));
			unsubscribeIdentity(true);
		}
		finish();
	}

	// Call for cancellation of verification
	private void callCancelVerification(String ticket) {

		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {						
			@Override
			public void onPostExecute(int result, JSONObject response) {

			}
		}, this);

		rt.addParameter("ticket", ticket);
		rt.addParameter("sig", "");
		rt.execute("/verification/cancel");
	}

	/**
	 * Both layouts set in onCreate are expected to contain these four ids, since updatePinView
	 * uses the views without null checks.
	 */
	private void initializePINFrame(Context context) {

		digitOne = (View) findViewById(R.id.lock_digit_1);
		digitTwo = (View) findViewById(R.id.lock_digit_2);
		digitThree = (View) findViewById(R.id.lock_digit_3);
		digitFour = (View) findViewById(R.id.lock_digit_4);
		
	}

	private void initializeTextViews(Context context) {

		info = (TextView) findViewById(R.id.activity_pin_entry_info);
		attempts = (TextView) findViewById(R.id.activity_pin_entry_explain_attempts);
		detail = (TextView) findViewById(R.id.activity_pin_entry_detail);
		explain = (TextView) findViewById(R.id.activity_pin_entry_explain);

	}

	/**
	 * Each digit key appends its character; the delete key sends an empty string, which
	 * keyBoardTouch treats as removing the last digit.
	 */
	private void initializeKeyBoard(Context context) {

		TextView n0 = (TextView) findViewById(R.id.pin0);
        TextView n1 = (TextView) findViewById(R.id.pin1);
        TextView n2 = (TextView) findViewById(R.id.pin2);
        TextView n3 = (TextView) findViewById(R.id.pin3);
        TextView n4 = (TextView) findViewById(R.id.pin4);
        TextView n5 = (TextView) findViewById(R.id.pin5);
        TextView n6 = (TextView) findViewById(R.id.pin6);
        TextView n7 = (TextView) findViewById(R.id.pin7);
        TextView n8 = (TextView) findViewById(R.id.pin8);
        TextView n9 = (TextView) findViewById(R.id.pin9);
        
        ImageButton delete = (ImageButton) findViewById(R.id.pin_del);
        
        n0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				keyBoardTouch("0");				
			}
		});
        
        n1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				keyBoardTouch("1");
				
			}
			
		});
        
        n2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("2");
				
			}
		});
        
        n3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("3");
				
			}
		});
        
        n4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("4");
				
			}
		});
        
        n5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("5");
				
			}
		});
        
        n6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("6");
				
			}
		});
        
        n7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("7");
				
			}
		});
        
        n8.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("8");
				
			}
		});
        
        n9.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("9");
				
			}
		});
        
        delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				keyBoardTouch("");
				
			}
		});
	}
	
	/**
	 * Example: "12" plus "3" gives "123"; delete on "" changes nothing. processPin runs after
	 * every key, so the dots are redrawn even when nothing changed.
	 */
	private void keyBoardTouch(String value) {
		
		// An empty value means delete the last digit
		if (value.length() == 0) {
			if (candidatePIN.length() > 0)
				candidatePIN = candidatePIN.substring(0, candidatePIN.length() - 1);
		}
		else
			candidatePIN = candidatePIN + value;
		processPin(candidatePIN);
	}
	
	/**
	 * The download runs off the UI thread and onPostExecute applies the result on it; a null
	 * bitmap leaves the icon as it was.
	 */
	private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			return getBitmapFromURL(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			if (result != null)
				setPushIcon(result);

		}
		
		/**
		 * Any IOException, including a malformed URL, returns null; decodeStream also returns null
		 * for data it cannot decode.
		 */
		public Bitmap getBitmapFromURL(String imageUrl) {
		    try {
		        URL url = new URL(imageUrl);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        InputStream input = connection.getInputStream();
		        Bitmap bitmap = BitmapFactory.decodeStream(input);
		        input.close();
		        connection.disconnect();
		        return bitmap;
		    } catch (IOException e) {
		        e.printStackTrace();
		        return null;
		    }
		}
	}
	
	/**
	 * The downloaded bitmap becomes the background of the icon view in the cancellable layout.
	 */
	private void setPushIcon(Bitmap bitmap) {
		
		 BitmapDrawable drawable = new BitmapDrawable(bitmap);
		 ImageView imgview=(ImageView)findViewById(R.id.activity_pin_entry_icon);	
		 imgview.setBackground(drawable);
	}

}
