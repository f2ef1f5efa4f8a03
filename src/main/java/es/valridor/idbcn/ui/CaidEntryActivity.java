/*
 * Collects a 20-digit code typed into one hidden input field, mirrors it across five four-digit
 * boxes, and submits it in one of three modes chosen by the launching intent. Every edit runs
 * through the text watcher into processPin, which refreshes the boxes and, at exactly 20 digits,
 * shows the send button and stores the dashed form in caidPin. Sending either asks for user info
 * directly (RECOVER, CONFIRM) or first calls the unlock endpoint and then asks for user info
 * (UNLOCK). When the returned user is accredited, a private key and certificate request are
 * generated and posted, and on success the screen opens PIN entry and closes itself. The mode
 * field is read again in that last step to pick the PIN screen's mode and action.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.rest.UserInfoRestListener;
import es.valridor.idbcn.rest.UserInfoRestTask;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.User;
import es.valridor.idbcn.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CaidEntryActivity extends Activity implements UserInfoRestListener, EditTextImeBackListener {
	
	/**
	 * Display boxes, each showing up to four digits of the code; only updateTextViews writes them,
	 * while typing happens in the hidden field.
	 */
	private EditText caidDigitOne;
	private EditText caidDigitTwo;
	private EditText caidDigitThree;
	private EditText caidDigitFour;
	private EditText caidDigitFive;
	private TextView info;
	private TextView explain;
	private TextView title;
	private Button sendButton;
	private ScrollView scrollView;

	/**
	 * Stays RECOVER when the intent has no extras; read by sendEnteredCAID and again after the
	 * certificate request succeeds.
	 */
	private int mode=RECOVER;
	/**
	 * Dashed form of a complete code, e.g. 12345678901234567890 becomes 1234-5678-9012-3456-7890;
	 * set only when 20 digits are present, so the send button's visibility is what decides when it
	 * is sent.
	 */
	private String caidPin;
	
	
	
	/**
	 * Values of the caidEntryMode intent extra, switched on in changeMode and sendEnteredCAID.
	 */
	public static final int RECOVER=0;
	public static final int CONFIRM=1;
	public static final int UNLOCK=2;

	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Mobile.updateLanguage(getApplicationContext());
    	// The platform requires window features to be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caid_entry);		
		caidDigitOne = (EditText) findViewById(R.id.activity_caid_entry_edit_text_one);
		caidDigitTwo = (EditText) findViewById(R.id.activity_caid_entry_edit_text_two);
		caidDigitThree = (EditText) findViewById(R.id.activity_caid_entry_edit_text_three);
		caidDigitFour = (EditText) findViewById(R.id.activity_caid_entry_edit_text_four);
		caidDigitFive = (EditText) findViewById(R.id.activity_caid_entry_edit_text_five);
		info = (TextView) findViewById(R.id.activity_caid_entry_info);
		explain = (TextView) findViewById(R.id.activity_caid_entry_explain);
		title = (TextView) findViewById(R.id.activity_caid_entry_title);
		sendButton = (Button) findViewById(R.id.activity_caid_send_button);
		scrollView = (ScrollView) findViewById(R.id.activity_caid_entry_scroll);

		sendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				sendEnteredCAID(caidPin);
			}});
		
		// Without extras the title and explanation keep their layout texts; a bundle lacking the
		// key makes getInt return 0, which is RECOVER.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mode = bundle.getInt("caidEntryMode");
			changeMode(mode);
		}
		
		// The hidden field holds the real typed digits; the five boxes only mirror it.
		final EditTextBackEvent fake = (EditTextBackEvent)findViewById(R.id.activity_caid_entry_edit_text_fake);
		fake.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fake.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		      boolean handled = false;
		      if (actionId == EditorInfo.IME_ACTION_DONE) {
		    	  // Like the send button, which shows only for a whole code
		    	  if (sendButton.getVisibility() == View.VISIBLE) sendEnteredCAID(caidPin);
		        handled = true;
		      }
		      return handled;
		    }
		  });

		fake.requestFocus();
		// A hardware Enter key event is consumed here, so sending goes only through the Done
		// action above or the button.
		fake.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int k, KeyEvent e) {
				if (k==KeyEvent.KEYCODE_ENTER) {
					return true;
				} else {
					return false;
				}
			}
		});
		fake.addTextChangedListener(new TextWatcher() {
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {}
			// Runs after every edit. Removing a non-digit last character fires this watcher again
			// with the shortened text before this call goes on.
			public void  afterTextChanged (Editable ed) {
				// Empty text still goes through processPin so the boxes clear and the button
				// hides.
				if (ed.length()<1) {
					processPin("");
				} else {
					char c = ed.charAt(ed.length()-1);
					// Only digits are accepted
					if (c<'0' || c>'9') {
						ed.delete(ed.length()-1, ed.length());
					}
					
					// Text past 20 characters is replaced by its first 20, which fires the watcher
					// again with exactly 20, and the cursor is put at the end; e.g. pasting 23
					// digits keeps digits 1 to 20.
					if (ed.length()>20) {
						fake.setText(ed.subSequence(0, 20));
						fake.setSelection(20);
					} else {
						String s = new StringBuffer(ed.subSequence(0, ed.length())).toString();
						processPin(s);
					}
				}
			}		
		});		
		// An IME back event on the hidden field closes the screen.
		fake.setOnEditTextImeBackListener(new EditTextImeBackListener () {
			@Override
			public void onImeBack(EditTextBackEvent ctrl, String text) {
				finish();				
			}});
    }

	
    @Override
	protected void onResume() {
		super.onResume();
		EditText fake = (EditText)findViewById(R.id.activity_caid_entry_edit_text_fake);
		fake.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		fake.setSelection(fake.getText().length());
	}
    

	@Override
	protected void onPause() {
		EditText fake = (EditText)findViewById(R.id.activity_caid_entry_edit_text_fake);		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fake.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	public void onImeBack(EditTextBackEvent editText, String text) {
	}

	
    /**
     * Called with the whole digit string on every edit. Only exactly 20 digits enables sending;
     * dashes go in at indexes 4, 9, 14 and 19 in turn, each index counting the dashes already
     * inserted, giving five groups of four. The view also scrolls to its bottom.
     */
    public void processPin(String caid) {
		updateTextViews(caid);
	    if (caid.length()==20) {
	    	scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		    sendButton.setVisibility(View.VISIBLE);
		    caidPin = new StringBuffer(caid)
		    	.insert(4, '-')
		    	.insert(9, '-')
		    	.insert(14, '-')
		    	.insert(19, '-')
		    	.toString();
	    } else {
	    	sendButton.setVisibility(View.INVISIBLE);
	    }    		
    }
	
	/**
	 * Sets title, info and explanation for the mode; an unknown value is stored but leaves the
	 * layout texts as they are. Only CONFIRM adds a second explanatory sentence.
	 */
	private void changeMode(int caidEntryType) {
		mode = caidEntryType;
		String urlhelp = getApplicationContext().getString(R.string.urlHelpCaid);
		switch (mode) {
		case RECOVER:
			title.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_recover_title));
			info.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_info));
			setCaidExplainLink(R.string.activity_caid_entry_recover_explain, R.string.activity_caid_entry_accreditation_process, 0);
			break;
		case CONFIRM:
			title.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_confirm_title));
			info.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_info));
			setCaidExplainLink(R.string.activity_caid_entry_confirm_explain, R.string.activity_caid_entry_accreditation_process, R.string.activity_caid_entry_for_security);
			break;
		case UNLOCK:
			title.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_unblock_title));
			info.setText(getApplicationContext().getResources().getString(R.string.activity_caid_entry_info));
			setCaidExplainLink(R.string.activity_caid_entry_unblock_explain, R.string.activity_caid_entry_accreditation_process, 0);
			break;
		}
	}

	/**
	 * Builds "first text, space, link text, period, space, second text" and makes only the link
	 * text clickable, opening the help URL in WebViewActivity. A zero id means no second text.
	 * E.g. a 10-character first text and an 8-character link put the span on offsets 11 to 19.
	 */
	private void setCaidExplainLink(int explainOneId, int explainLinkId, int explainSecondId) {
		String explainOne = getApplicationContext().getResources().getString(explainOneId);
		String explainLink = getApplicationContext().getResources().getString(explainLinkId);
		String explainSecond = "";
		if (explainSecondId!=0) {
			explainSecond = getApplicationContext().getResources().getString(explainSecondId);
		}

		String linkedText = explainOne+" " +explainLink + ". "+explainSecond;
		SpannableStringBuilder spannable = new SpannableStringBuilder(linkedText);
		ClickableSpan clickable = new ClickableSpan() {
		    @Override
		    public void onClick(View widget) {
		    	Intent intent = new Intent(CaidEntryActivity.this, WebViewActivity.class);
				intent.putExtra("webURL", getApplicationContext().getString(R.string.urlHelpCaid));
				intent.putExtra("title", "");
				startActivity(intent);		    	
			}
		};

		spannable.setSpan(clickable, explainOne.length()+1, explainOne.length()+1+explainLink.length(),
		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		explain.setText(spannable, TextView.BufferType.SPANNABLE);
		// Without this movement method the ClickableSpan gets no taps.
		explain.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Clears all five boxes, then fills them four digits at a time from the front; once what
	 * remains is under five characters it goes whole into the current box. E.g. "123456789" gives
	 * 1234, 5678, 9, and 20 digits fill all five boxes.
	 */
	private void updateTextViews(String s) {
		caidDigitOne.setText("");
		caidDigitTwo.setText("");
		caidDigitThree.setText("");
		caidDigitFour.setText("");
		caidDigitFive.setText("");
		
		String caid = s;
		if (caid.length()<5) {
			caidDigitOne.setText(caid);
		} else {
			caidDigitOne.setText(caid.substring(0, 4));
			caid = caid.substring(4);
			if (caid.length()<5) {
				caidDigitTwo.setText(caid);
			} else {
				caidDigitTwo.setText(caid.substring(0, 4));
				caid = caid.substring(4);
				if (caid.length()<5) {
					caidDigitThree.setText(caid);
				} else {
					caidDigitThree.setText(caid.substring(0, 4));
					caid = caid.substring(4);
					if (caid.length()<5) {
						caidDigitFour.setText(caid);
					} else {
						caidDigitFour.setText(caid.substring(0, 4));
						caid = caid.substring(4);
						if (caid.length()<5) {
							caidDigitFive.setText(caid);
						} else {
							caidDigitFive.setText(caid.substring(0, 4));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives the dashed code. RECOVER and CONFIRM go straight to the user info request; UNLOCK
	 * first calls the unlock endpoint. Both paths report to onUserInfoResponse on this activity.
	 */
	private void sendEnteredCAID(String caid) {
		switch (mode) {
		case RECOVER:
		case CONFIRM:			
			UserInfoRestTask.executeWithCaid(this, caid, this, true);
			break;
		case UNLOCK:
			unlockIdentityTask(caid, this);
			break;
		}
	}
	
	/**
	 * Posts the code and mobile details to /user/unlock. Error 0 or 103 both go on to the user
	 * info request with the same code and listener; 101, 102 and 104 each get their own message
	 * and any other code a general one. A missing or non-integer error field shows the
	 * bad-response alert, and a null response the connection error.
	 */
	private void unlockIdentityTask(final String caid, final UserInfoRestListener listener) {
		RTidbcn rt = new RTidbcn (new DefaultRestTaskListener(){
			@Override
			public void onPostExecute (
					int result,
					final JSONObject response) {
				String text;
				if (response!=null) {
					try {
						int error = response.getInt("error");
						if (error==0 || error==103) {
							FlurryAgent.logEvent("identity_unblocked");
							UserInfoRestTask.executeWithCaid(getApplicationContext(), caid, listener, true);
						} else {
							String cause = response.getString("cause");
							switch (error) {
							case 101: text=getApplicationContext().getString(R.string.unlock_101); break;
							case 102: text=getApplicationContext().getString(R.string.unlock_102); break;
							case 104: text=getApplicationContext().getString(R.string.unlock_104); break;
							default: text=getApplicationContext().getString(R.string.unlock_default); break;
							}
							Util.alertError(getApplicationContext(), text);
						}
					} catch (JSONException ex) {
						Util.alertError(getApplicationContext(), R.string.server_bad_response);
					}
				} else {
					Util.alertError(getApplicationContext(), R.string.server_connect_error);
				}
			}
		}, this);
		rt.addParameter("caid",caid);
		rt.addMobile(getApplicationContext());
		rt.execute("/user/unlock");
	}
	
	/**
	 * The generated private key is stored on the user object and the request text returned; any
	 * failure in generation propagates to generateCertificate.
	 */
	private String generateCertificateRequest(User u) throws Exception {
		String result = null;
		Map.Entry<String, String> entry = Crypt.generateCertificateRequest(
				u.getName(), 
				u.getSurname(), 
				u.getSurname2(), 
				u.getPhoneNumber(), 
				u.getDoc());
		u.setPrivatekey(entry.getKey());
		result = entry.getValue();
		FlurryAgent.logEvent("generate_certificate");
		return result;
	}

	
	/**
	 * An exception or a null request shows the same certificate error and stops the flow with the
	 * screen still open.
	 */
	private void generateCertificate(User u) {
		try {
			String certificate = generateCertificateRequest(u);
			if (certificate!=null) {
				u.setCertificate(certificate);
				sendCertificateRequest(u);
			} else {
				Util.alertError(getApplicationContext(), getString(R.string.activity_caid_certificate_error));
			}
		} catch (Exception e) {
			Util.alertError(getApplicationContext(), getString(R.string.activity_caid_certificate_error));
		}
	}
	
	/**
	 * Posts the request, document, phone number and device id to /user/csr with the configured
	 * timeout. On error 0 the next screen depends on mode and stored status: UNLOCK opens PIN
	 * entry in first-PIN mode with action unlocked; a REGISTERED device sets registerToAccreditted
	 * and opens it in authenticate mode; any other opens first-PIN mode with action acredited.
	 */
	private void sendCertificateRequest (final User u) {
		RTidbcn callForCertificate = new RTidbcn(new DefaultRestTaskListener () {
			@Override
			public void onPostExecute (
					int result,
					final JSONObject response) {
				if (response!=null) {
					try {
						int error = response.getInt("error");
						if (error==0) {
							// The private key is saved only after the server accepts the request.
							Mobile.setPrivateKey(u.getPrivatekey());
							
							if (mode==UNLOCK) {
								Intent intent = new Intent(CaidEntryActivity.this,CancellablePinEntryActivity.class);
								intent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_FIRST);
								intent.putExtra("pinAction", "unlocked");
								startActivity(intent);							
							} else if (Mobile.getStatus(getApplicationContext())== Mobile.STATUS_REGISTERED) {
								Mobile.registerToAccreditted = true;
								Intent intent = new Intent(CaidEntryActivity.this,CancellablePinEntryActivity.class);
								intent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
								intent.putExtra("pinAction", "acredited");
								startActivity(intent);							
							} else {
								Intent intent = new Intent(CaidEntryActivity.this,CancellablePinEntryActivity.class);
								intent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_FIRST);
								intent.putExtra("pinAction", "acredited");
								startActivity(intent);							
							}
							// Only this success branch closes the screen; the error alerts leave
							// it open.
							CaidEntryActivity.this.finish();
						} else {
							Util.alertError(getApplicationContext(), R.string.error_certificate);
						}
					} catch (JSONException e) {
						Util.alertError(getApplicationContext(), R.string.server_bad_response);
						e.printStackTrace();
					}
				} else {
					Util.alertError(getApplicationContext(), R.string.server_connect_error);
				}
			}
		}, this);
		callForCertificate.addParameter("csr", u.getCertificate());
		callForCertificate.addParameter("doc", u.getDoc());
		callForCertificate.addParameter("mobile", u.getPhoneNumber());
		callForCertificate.addParameter("phoneid", Mobile.getUUID(getApplicationContext()));
		callForCertificate.setTimeout(Config.getInstance().csrConnectionTimeout);
		callForCertificate.execute("/user/csr");
	}	
	
	/**
	 * For result 0 the status checks run in order, so BLOCKED is tested before the ranges from
	 * REVOKED and from REGISTERED, and anything lower counts as a bad response. Every outcome
	 * except ACCREDITED closes the screen. Result 102 sets the stored status to UNREGISTERED
	 * either way, closing the screen only if it was something else before; other results do
	 * nothing.
	 */
	@Override
	public void onUserInfoResponse (
			final int result,
			final User user ) {
		if (result==0) {
			int status = user.getStatus();
			if (status==Mobile.STATUS_ACCREDITED) {
				// Success!!!
				FlurryAgent.endTimedEvent("time_to_accredite");
    			FlurryAgent.logEvent("identity_accredited");
    			generateCertificate(user);
			} else if (status==Mobile.STATUS_BLOCKED) {
				Util.alertInformation(getApplicationContext(), R.string.activity_caid_identity_is_blocked);
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);				
			} else if (status>=Mobile.STATUS_REVOKED) {
				FlurryAgent.logEvent("identity_unsubscribed");
				Util.alertInformation(getApplicationContext(), R.string.activity_caid_identity_is_revoked);
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);				
			} else if (status>=Mobile.STATUS_REGISTERED) {
				Util.alertError(getApplicationContext(), R.string.activity_caid_not_accredited);
			} else {
				Util.alertError(getApplicationContext(), R.string.server_bad_response);				
			}
			// Accredited: the certificate request closes the screen once it succeeds
			if (status!=Mobile.STATUS_ACCREDITED) finish();
		} else if (result==102) {
			if (Mobile.getStatus(getApplicationContext()) == Mobile.STATUS_UNREGISTERED) {
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);
			} else {
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);
				finish();
			}
		}			
	}
	
}
