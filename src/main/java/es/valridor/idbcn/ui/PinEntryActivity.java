/*
 * Collects a four-digit PIN through a hidden text field and runs one of four modes: setting a new
 * PIN (typed twice and compared), or checking the stored PIN either to authenticate or to answer a
 * web identification request. Each keystroke goes from the hidden field's watcher to processPin,
 * which masks the four visible boxes and, once four digits are present, branches on the current
 * mode. A correct PIN either hands a result back to the caller (smart mode), restarts entry so a
 * changed PIN can be typed, or runs the action named by the pinAction extra. Running out of
 * attempts leads to a remote lock or revocation request. Block and unsubscribe actions are first
 * confirmed in a two-button popup whose answer arrives in onActivityResult.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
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

public class PinEntryActivity extends Activity {

    /**
     * Entry modes, read from the pinEntryMode extra and kept in mode; FIRST and SECOND are the two
     * steps of setting a new PIN.
     */
    public static final int PIN_MODE_AUTHENTICATE = 0;
    public static final int PIN_MODE_FIRST = 1;
    public static final int PIN_MODE_SECOND = 2;
    public static final int PIN_MODE_IDENTIFY = 3;

    /**
     * Extra set to true in the result intent when smart mode accepts a PIN.
     */
    public static final String PIN_OK_KEY = "HAS_SET_CORRECT_PIN";
    public static final String SMART_MODE_KEY = "IS_SMART_MODE";
    public static final String PROCEDENCE = "PROCEDENCE";
	public static final String PUSH = "FROM_PUSH";

	/**
	 * Request codes for the confirmation popup; onActivityResult uses them to tell a revoke
	 * confirmation from a block confirmation.
	 */
	private static int UNSUBSCRIBE_REQUEST_CODE = 0;
	private static int BLOCK_REQUEST_CODE = 1;

	private int mode = PIN_MODE_AUTHENTICATE;

	/**
	 * PIN typed in FIRST mode, kept until the SECOND-mode entry is compared against it.
	 */
	private String newPIN = "";
    /**
     * Ticket taken from the intent in IDENTIFY mode; pushAutentication signs it and sends it to
     * the server once the PIN is accepted.
     */
    private String token = "";
	private String alert = "";
	/**
	 * Value of the pinAction extra; decides what happens after a PIN is accepted or newly set,
	 * such as register, acredited, unlocked, changePIN, menu, block_identity, unsubscribe or
	 * push_authentication.
	 */
	private String nextAction;

	/**
	 * Hidden field that actually receives keystrokes; the four digit boxes only mirror its length
	 * with asterisks.
	 */
	private EditText fake;
	private EditText pinDigitOne;
	private EditText pinDigitTwo;
	private EditText pinDigitThree;
	private EditText pinDigitFour;

	private TextView title;
	private TextView info;
	private TextView explain;
	private TextView attempts;

    /**
     * When true the activity acts as a gate for its caller: it returns RESULT_OK instead of
     * running nextAction.
     */
    private boolean smartMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Config the language of the application
        Mobile.updateLanguage(getApplicationContext());

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Read before any view exists; it depends only on the intent extras and the login state
		// kept by Mobile.
		boolean isLogged = checkIfLogged();
		setContentView(R.layout.activity_pin_entry);
		
		// Keep the soft keyboard visible for PIN entry
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		pinDigitOne = (EditText) findViewById(R.id.activity_pin_entry_edit_text_one);
		pinDigitTwo = (EditText) findViewById(R.id.activity_pin_entry_edit_text_two);
		pinDigitThree = (EditText) findViewById(R.id.activity_pin_entry_edit_text_three);
		pinDigitFour = (EditText) findViewById(R.id.activity_pin_entry_edit_text_four);
		info = (TextView) findViewById(R.id.activity_pin_entry_info);
		explain = (TextView) findViewById(R.id.activity_pin_entry_explain);
		attempts = (TextView) findViewById(R.id.activity_pin_entry_explain_attempts);
		title = (TextView) findViewById(R.id.activity_pin_entry_title);
		
		// A new-PIN flow resets the stored attempt count and PIN through Mobile before the screen
		// is set up.
		if (getIntent().getIntExtra("pinEntryMode", PIN_MODE_AUTHENTICATE) == PIN_MODE_FIRST) {
			Mobile.resetAttempts(getApplicationContext());
			Mobile.resetPin(getApplicationContext());
		}

		Bundle idBundle = getIntent().getExtras();
		if (idBundle != null) {
            // Read smart mode from the intent.
            smartMode = idBundle.getBoolean(SMART_MODE_KEY);
            // Bundle.getInt returns 0 for a missing key, which is PIN_MODE_AUTHENTICATE.
            mode = idBundle.getInt("pinEntryMode");
			if (mode == PIN_MODE_FIRST || mode == PIN_MODE_AUTHENTICATE) {
				nextAction = idBundle.getString("pinAction");
			} else if (mode == PIN_MODE_IDENTIFY) {
				nextAction = idBundle.getString("pinAction");
				token = idBundle.getString("token");
				alert = idBundle.getString("alert");
				// The alert text from the intent goes into the info line; changeMode has no info
				// text for IDENTIFY, so this text stays.
				info.setText(alert);
			}
			// Sets title, info, explain and the attempts line to match the mode just read.
			changeMode(mode);
		}

		// A logged-in user skips typing: smart mode returns OK at once, otherwise a transparent
		// layout replaces the PIN screen while nextAction runs. The key and text listeners are
		// installed only on the other branch.
		if (isLogged){
            if (smartMode){
                setResult(Activity.RESULT_OK);
                finish();
            } else if (nextAction != null) {
                setContentView(R.layout.transparent_background);
                nextActionActivity(nextAction);
            }

		} else{
			int cont = Mobile.getRemainingAttempts(getApplicationContext());

			// A negative remaining count blocks the user before any digit is accepted.
			if(cont < 0)
				blockUser();

			// TINC UN EDITTEXT INVISIBLE QUE AL ESCRIURE EL PIN S'ACTUALITZA I ES MOSTREN ELS QUADRADETS
			fake = (EditText) findViewById(R.id.activity_pin_entry_fake);
			// Enter is consumed so it never reaches the hidden field; every other key passes
			// through.
			fake.setOnKeyListener(new View.OnKeyListener() 
			{
			    public boolean onKey(View v, int keyCode, KeyEvent event) 
			    {
			        if (keyCode == KeyEvent.KEYCODE_ENTER)
			            return true;
			        else
			            return false;
			    }
			});

			fake.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable ed) {

					// Empty text, such as after clearEditText or deleting the last digit, clears
					// the boxes through processPin.
					if(ed.length() < 1){
						processPin("");
					}else{
						// Only the last character is checked, since typing appends one at a time;
						// a non-digit is deleted, e.g. 12a becomes 12 before it is passed on.
						char c = ed.charAt(ed.length()-1);
						if(c < '0' || c > '9')
							ed.delete(ed.length()-1, ed.length());

						// Copies the text, after any deletion, into a plain String for processPin.
						String s = new StringBuffer(ed.subSequence(0, ed.length())).toString();
						processPin(s);
					}
				}
			});
		}
	}

    private boolean checkIfLogged() {
        // True only when the action is not changePIN, Mobile reports a login, and the activity was
        // not opened from a push; either exception forces PIN entry even for a logged-in user.
        return !"changePIN".equals(getIntent().getExtras().getString("pinAction")) && Mobile.checkIfLogged(getApplicationContext()) && !PUSH.equals(getIntent().getExtras().getString(PROCEDENCE));
    }

	private void processPin(String s) {
		String pin = s;
		// Boxes are masked before the length check so partial input is shown as it is typed.
		updatePinView(pin);

		// Nothing else happens until exactly four digits are present. Clearing the hidden field
		// fires its watcher again, which calls this method with an empty string and blanks the
		// boxes.
		if (pin.length() == 4) {
			clearEditText();
			
			if(mode == PIN_MODE_FIRST){
				// READ THE FIRST TIME PIN
				if (Mobile.checkPin(this, pin)) {
					Util.alertError(getApplicationContext(), R.string.activity_pin_entry_first_detail);
					changeMode(PIN_MODE_FIRST);
				} else{
					newPIN = pin;
					changeMode(PIN_MODE_SECOND);
				}
			} else if(mode == PIN_MODE_SECOND){
				// READ THE SECOND TIME PIN
				if(newPIN.equals(pin)){
					setPinAsEntered();
				}else{
					mode = PIN_MODE_FIRST;
					changeMode(mode);
					Util.alertError(getApplicationContext(), R.string.activity_pin_identity_pin_not_match);
				}
			} else if(mode == PIN_MODE_AUTHENTICATE || mode == PIN_MODE_IDENTIFY) {
				// TRY TO AUTHENTICATE
				if (Mobile.checkPin(this, pin)) {
					pinEnteredCorrectly();
				} else{
					pinEnteredIncorrectly();
				}
			}
		}
	}

	/**
	 * Handles an accepted PIN. Smart mode returns the PIN_OK_KEY extra; changePIN keeps this
	 * screen open and switches to FIRST mode so the new PIN is collected here; acredited saves the
	 * key, marks the identity accredited and closes; any other action goes to nextActionActivity.
	 */
	private void pinEnteredCorrectly(){
		FlurryAgent.logEvent("pin_ok");

        if(smartMode){
            Intent data = new Intent();
            data.putExtra(PIN_OK_KEY, true);
            setResult(Activity.RESULT_OK, data);
            finish();
		} else if (nextAction.equals("changePIN")) {
            FlurryAgent.logEvent("identity_pin_changed");
            clearEditText();
            attempts.setVisibility(View.GONE);
            // When the new PIN is confirmed, setPinAsEntered reads Mobile.lastPin as the previous
            // PIN for updatePrivateKey before setPin stores the new one.
            mode = PIN_MODE_FIRST;
            changeMode(mode);
        } else if (nextAction.equals("acredited")) {
			Mobile.registerToAccreditted = false;
			
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_confirmed);
			finish();
        } else{
			nextActionActivity(nextAction);
		}
	}
	
	/**
	 * Runs after a failed check and shows the count Mobile reports now. At 0 left the keyboard
	 * focus is dropped and blockUser locks or revokes the identity; otherwise an error is shown
	 * and typing goes on. For example, 2 left shows the two-attempt text and an error.
	 */
	private void pinEnteredIncorrectly(){
		clearEditText();
		int remainingAttempt = Mobile.getRemainingAttempts(PinEntryActivity.this);
		setAttemptsText(remainingAttempt);
		
		if (remainingAttempt < 1) {
			hideKeyBoard();
			blockUser();
		} else{
			Util.alertError(getApplicationContext(), getApplicationContext().getString(
			R.string.pin_entry_error));
		}
	}
	
	/**
	 * Stores the confirmed PIN, applies the state change that nextAction asks for, then closes.
	 * Mobile.lastPin is captured before setPin so the changePIN branch can hand the old PIN to
	 * updatePrivateKey.
	 */
	private void setPinAsEntered(){
		hideKeyBoard();
		
		final String previousPin = Mobile.lastPin;
		// New Pin Entered. Save it
		Mobile.setPin(this, Integer.parseInt(newPIN));
		
		if(nextAction.equals("register")){
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REGISTERED);
			FlurryAgent.endTimedEvent("time_to_register");
			Mobile.refreshPush(getApplicationContext());
		} else if(nextAction.equals("acredited")){
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
			Util.alert(getApplicationContext(), R.string.activity_caid_recovered);
			Mobile.refreshPush(getApplicationContext());
		} else if(nextAction.equals("unlocked")){
			Mobile.savePrivateKey(getApplicationContext());
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_ACCREDITED);
		} else if(nextAction.equals("changePIN")){
			Mobile.updatePrivateKey(getApplicationContext(), previousPin);
		}
		finish();

	}

	/**************
	 **        
	 * AUX METHODS
	 * 
	 *           */
	
	private void setAttemptsText(int remainAttempts){
		// Only the verification modes show a count, and only for 1 to 3 left; other counts leave
		// the earlier text as it was, while the set-PIN modes clear it.
		switch(mode){
			case PIN_MODE_AUTHENTICATE:
			case PIN_MODE_IDENTIFY:
				if (remainAttempts == 3)
					attempts.setText(R.string.activity_pin_entry_attempts_3);
				if (remainAttempts == 2)
					attempts.setText(R.string.activity_pin_entry_attempts_2);
				if (remainAttempts == 1)
					attempts.setText(R.string.activity_pin_entry_attempts_1);
				break;
			default:
				attempts.setText("");
				break;
		}
	}
	
	/**
	 * Also the single place that updates mode for the screen texts, so callers that set mode first
	 * still call this to refresh the labels.
	 */
	private void changeMode(int pinEntryType){
		mode = pinEntryType;
		int remainAttempts = Mobile.getRemainingAttempts(PinEntryActivity.this);
		setAttemptsText(remainAttempts);
		
		switch(mode){
		case PIN_MODE_FIRST:
			title.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_title));
			info.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_info));
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_first_explain));
			break;
		case PIN_MODE_SECOND:
			title.setText(getApplicationContext().getString(R.string.activity_pin_entry_second_title));
			info.setText(getApplicationContext().getString(R.string.activity_pin_entry_second_info));
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_second_detail));
			break;
		case PIN_MODE_AUTHENTICATE:
			title.setText(getApplicationContext().getString(R.string.activity_pin_entry_verify_title));
			info.setText(getApplicationContext().getString(R.string.activity_pin_entry_verify_info));
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_verify_explain));
			break;
		case PIN_MODE_IDENTIFY:
			title.setText(getApplicationContext().getString(R.string.activity_pin_entry_verify_title));
			explain.setText(getApplicationContext().getString(R.string.activity_pin_entry_identify_from_web));
			break;
		}
	}

	private void clearEditText() {
		fake.setText("");
		pinDigitOne.setText("");
		pinDigitTwo.setText("");
		pinDigitThree.setText("");
		pinDigitFour.setText("");
	}

	/**
	 * One asterisk per typed digit, e.g. length 2 fills the first two boxes and blanks the last
	 * two.
	 */
	private void updatePinView(String pin) {
		pinDigitOne.setText(pin.length() > 0 ? "*" : "");
		pinDigitTwo.setText(pin.length() > 1 ? "*" : "");
		pinDigitThree.setText(pin.length() > 2 ? "*" : "");
		pinDigitFour.setText(pin.length() > 3 ? "*" : "");
	}

	/**
	 * Only clears focus from the hidden field; any failure is ignored.
	 */
	private void hideKeyBoard(){
		// DELETE FOCUS FROM HIDDEN
		try{
			fake.clearFocus();
		}catch(Throwable t){}

	}

	/**
	 * block_identity and unsubscribe ask for confirmation in a popup and wait for
	 * onActivityResult; menu opens the menu list and closes; push_authentication signs the stored
	 * token; any other value just closes.
	 */
	private void nextActionActivity(String nAction) {
		if (nAction.equals("block_identity")) {
			showTwoButtonsPopup(getApplicationContext(), getString(R.string.activity_pin_sure_block_identity_title),
					getString(R.string.activity_pin_sure_block_identity),
                    BLOCK_REQUEST_CODE);

		} else if (nAction.equals("unsubscribe")) {
			showTwoButtonsPopup(getApplicationContext(), getString(R.string.activity_pin_sure_revocke_identity_title),
                    getString(R.string.activity_pin_sure_revocke_identity),
                    UNSUBSCRIBE_REQUEST_CODE);
		}else if (nAction.equals("menu")) {
			Intent i = new Intent(this,MenuItemListActivity.class);
			startActivity(i);
			finish();
		}else if (nAction.equals("push_authentication")) {
			pushAutentication();
		}else if (nAction.equals("menu")) {
			Intent i = new Intent(this,MenuItemListActivity.class);
			startActivity(i);
			finish();
		} else finish();
	}

	private void showTwoButtonsPopup(Context context, String title, String msg, int forResult) {
		Intent intent = new Intent(this, PopupMessageTwoButtonsActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("body", msg);
	
		// The answer comes back in onActivityResult with forResult as the requestCode.
		startActivityForResult(intent, forResult);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		// The popup's accept returns RESULT_OK with result 0; its cancel returns RESULT_CANCELED,
		// which skips this block, so this activity is not finished here.
		if (resultCode == RESULT_OK && data != null) {

			// Check which request we're responding to
			// Make sure the request was successful

			int result = data.getIntExtra("result",1);
			// The default of 1 treats a missing result extra as a refusal.
			if (result == 0){
				if (requestCode == UNSUBSCRIBE_REQUEST_CODE) {
					// false marks a request the user confirmed, so success shows its own notice.
					unsubscribeIdentity(false);
				} else if (requestCode == BLOCK_REQUEST_CODE) {
					blockIdentity(false);
				}
			} 
			// Closes right after the request starts; its outcome is shown only through the
			// listener's alerts.
			finish();

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideKeyBoard();
		this.finish();
	}

	/**
	 * Signs the token with the last PIN and the mobile data. A null signature shows an error and
	 * marks the device unregistered, an exception only shows an error, and the server call runs
	 * only with a signature.
	 */
	private void pushAutentication() {

		String signature = null;
		try{
			signature = Crypt.sign(getApplicationContext(), token, Mobile.lastPin, Mobile.getMobile(getApplicationContext()));
			if(signature == null){
				Util.alertError(this, R.string.signature_invalid);
				Mobile.setStatus(this, Mobile.STATUS_UNREGISTERED);
			}
		}catch(Exception e){
			Util.alertError(this, R.string.signature_error);
		}
		
		if(signature != null)
			callProcedureVerification(token, signature);
		
	}
	
	/**
	 * Sends ticket and signature to /verification/user. A response with result 0 is success, any
	 * other result a rejection, and no response a connection error; the activity finishes in every
	 * case.
	 */
	private void callProcedureVerification(String ticketStr, String signature){
		
		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {


				if (response != null) {
					int id_text_alert = R.string.authentication_succeeded;

					if (!(result == 0)) {
						// AUTHENTICATION REJECTED. CHANGE MESSAGE
						id_text_alert = R.string.authentication_failed;
						Util.alertError(getApplicationContext(), id_text_alert);
					} else {
						Util.alert(getApplicationContext(), id_text_alert);
					}
				} else{
					Util.alertError(getApplicationContext(),
							R.string.server_connect_error);
				}
				finish();
			}
		}, this);

		rt.addParameter("ticket", ticketStr);
		rt.addParameter("sig", signature);
		rt.execute("/verification/user");
	}
	
	/**
	 * Requests revocation at /user/revoke. Codes 0, 102 and 103 count as accepted and set the
	 * revoked status; forceBlock, passed true from blockUser, hides the success notice. Other
	 * codes show an error, with its own text for 101.
	 */
	private void unsubscribeIdentity(final boolean forceBlock){
	
		RTidbcn callForREvoke = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {


				if (response != null) {

					try {
						int error = response.getInt("error");
						if (error == 0 || error == 102 || error == 103) {
							// REVOCATION ACCEPTED
							
							
							if(!forceBlock){
								Util.alertInformation(getApplicationContext(), 
									getApplicationContext().getString(
									R.string.activity_pin_identity_revocked));
							}
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);

						} else {
							// Throws JSONException when cause is missing, which leads to the
							// bad-response error instead.
							response.getString("cause");
							String text = "";
							switch(error){
								case 101:
									text = getApplicationContext().getString(
										R.string.revoke_101);
									break;
								default:
									text = getApplicationContext().getString(
										R.string.revoke_default);
									break;
							
							} 

							
							Util.alertError(getApplicationContext(), text);
							
						}
					} catch (JSONException e) {
						Util.alertError(getApplicationContext(),
								R.string.server_bad_response);
					}
				} else{
					Util.alertError(getApplicationContext(),
							R.string.server_connect_error);
				}
			}
		}, this);

		callForREvoke.addMobile(getApplicationContext());
		callForREvoke.execute("/user/revoke");
	}

	/**
	 * Requests a lock at /user/lock with the same handling as unsubscribeIdentity, except only
	 * codes 0 and 102 count as success and set the blocked status.
	 */
	private void blockIdentity(final boolean forceBlock){
		
		RTidbcn callForLock = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int result, JSONObject response) {


				if (response != null) {

					try {
						int error = response.getInt("error");
						if (error == 0 || error == 102) {
							// LOCK ACCEPTED
							
							
							if(!forceBlock){
								FlurryAgent.logEvent("identity_blocked");
								Util.alert(getApplicationContext(), 
									R.string.activity_pin_identity_blocked);
							}
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);

						} else {
							// Throws JSONException when cause is missing, which leads to the
							// bad-response error instead.
							response.getString("cause");
							String text = "";
							switch(error){
								case 101:
									text = getApplicationContext().getString(
										R.string.lock_101);
									break;
								case 102:
									text = getApplicationContext().getString(
										R.string.lock_102);
									break;
								case 103:
									text = getApplicationContext().getString(
										R.string.lock_103);
									break;
								default:
									text = getApplicationContext().getString(
										R.string.lock_default);
									break;
							
							} 

							Util.alertError(getApplicationContext(), text);
							
						}
					} catch (JSONException e) {
						Util.alertError(getApplicationContext(),
								R.string.server_bad_response);
					}
				} else{
					Util.alertError(getApplicationContext(),
							R.string.server_connect_error);
				}
			}
		}, this);

		callForLock.addMobile(getApplicationContext());
		callForLock.execute("/user/lock");
	}
	
	/**
	 * Called when attempts run out: an accredited identity is locked remotely, any other status is
	 * revoked. Both pass forceBlock true, so the attempts message shown here replaces the success
	 * notice, and the activity closes without waiting for the reply.
	 */
	private void blockUser(){
		FlurryAgent.logEvent("pin_bloqued");
		if(Mobile.getStatus(getApplicationContext()) == Mobile.STATUS_ACCREDITED){
			// BLOQUEO POR PIN INCORRECTO. BLOQUEAR IDENTIDAD REMOTAMENTE
			Util.alertError(getApplicationContext(),getApplicationContext().getString(R.string.activity_pin_entry_attempts_blocked));
			blockIdentity(true);
		} else{
			// BLOQUEO POR PIN INCORRECTO. DAR DE BAJA LA CUENTA
			Util.alert(getApplicationContext(),getApplicationContext().getString(R.string.activity_pin_entry_attempts_revoked));
			unsubscribeIdentity(true);
		}
		finish();
	}

}
