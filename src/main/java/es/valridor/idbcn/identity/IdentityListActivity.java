/*
 * Shows the user's identity status (silhouette colour and status text) and a list of the actions
 * allowed in that status, and launches the screen for whichever action is tapped. On each resume,
 * onResume reads the stored status and may first open the legal conditions screen or an
 * appointment popup. It then either requests user info from the server, passing itself as the
 * listener, or builds the list straight from local status. onUserInfoResponse reconciles the
 * server reply with the stored status and rebuilds the list through getIdentityActions. The shared
 * skipReload flag lets a flow started from here suppress one server refresh on the next resume.
 * Profile viewing and editing go through PIN entry first, and onActivityResult finishes them.
 */
package es.valridor.idbcn.identity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.idbcn.profile.ProfileListActivity;
import es.valridor.idbcn.profile.VerifyPhoneActivity;
import es.valridor.idbcn.rest.UserInfoRestListener;
import es.valridor.idbcn.rest.UserInfoRestTask;
import es.valridor.idbcn.ui.CaidEntryActivity;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.PopupMessageTwoButtonsActivity;
import es.valridor.idbcn.ui.WebViewNewConditionsActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.User;
import es.valridor.idbcn.util.Util;

import java.util.ArrayList;
import java.util.List;

public class IdentityListActivity extends ListActivity implements UserInfoRestListener{
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. The
	 * appointment code comes from the popup opened in onResume.
	 */
	protected static final int REQUEST_CODE_VIEW_PROFILE = 0;
	protected static final int REQUEST_CODE_EDIT_PROFILE = 1;
	protected static final int REQUEST_CODE_BLOCK_IDENTITY = 2;
	protected static final int REQUEST_CODE_APPOINTMENT = 3;
	boolean forTest = true;

	private ImageView siluetImage;
	private TextView statusTextView;		
	
	/**
	 * Codes given to each IdentityAction when it is built, and compared in the click listener to
	 * decide which screen to start.
	 */
	private static final Integer ACTION_REGISTER = 0;
	private static final Integer ACTION_RECOVER_IDENTITY = 1;
	private static final Integer ACTION_EDIT_PROFILE = 2;
	private static final Integer ACTION_CONFIRM_ACCREDITATION = 3;
	private static final Integer ACTION_UNSUBSCRIBE = 4;
	private static final Integer ACTION_CHANGE_PIN = 5;
	private static final Integer ACTION_VIEW_PROFILE = 6;
	private static final Integer ACTION_BLOCK_IDENTITY = 7;
	private static final Integer ACTION_UNBLOCK_IDENTITY = 8;
	
	private ListView listServices = null;
	private List<IdentityAction> actions = new ArrayList<IdentityAction>();
	/**
	 * Built on the first getIdentityActions call and reused afterwards, so rebuilding the list for
	 * a new status creates no new objects. Their labels keep the language in effect when they were
	 * first built.
	 */
	private IdentityAction register = null;
	private IdentityAction recoverIdentity = null;
	private IdentityAction editProfile = null;
	private IdentityAction confirmAcreditation = null;
	private IdentityAction unsubscribe = null;
	private IdentityAction changePIN = null;
	private IdentityAction viewProfile = null;
	private IdentityAction blockIdentity = null;
	private IdentityAction unBlockIdentity = null;

	private int operationMode = 0;
	
	/**
	 * When true, the next onResume skips the server user-info request, rebuilds the list from the
	 * stored status and resets the flag. It is set before the register and edit-profile flows, and
	 * by onUserInfoResponse on an unknown reply code or when a registered user turns out to be
	 * accredited.
	 */
	private boolean skipReload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Get language from app preference
		Mobile.updateLanguage(getApplicationContext());		
		
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_identity);	
		
		// Bind to GUI components
		this.siluetImage = (ImageView) this.findViewById(R.id.activity_identity_siluet);
		
		// Get reference to Identities / services list
		this.listServices = this.getListView();		
		
		// Add onclick behavior to each list item
		this.listServices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		    {
		    	// position indexes the same actions list the adapter was built on, so the tapped
		    	// row maps directly to its action code.
		    	Integer action = (IdentityListActivity.this.actions.get(position)).getAction();

		        if (action != null) {
		        	Intent i = null;
		        	Intent resultIntent = null;
		        	int requestCode = 0;
		        	// Registration logs a start event and two timed events. With a stored phone
		        	// number, the profile opens editable. Otherwise phone verification runs first
		        	// and is given the next screen by class name.
		        	if (action == ACTION_REGISTER) {
		        		// Flurry var, starts registration time
		        		FlurryAgent.logEvent("init_to_register");
		        		FlurryAgent.logEvent("time_to_register", true);
		        		FlurryAgent.logEvent("time_to_accredite", true);
		        		String mobile = Mobile.getMobile(getApplicationContext());
		        		if (!Util.isEmpty(mobile)) {
		        			//	start profile activity with profile editable
		        			i = new Intent(IdentityListActivity.this, ProfileListActivity.class);
		            		i.putExtra("profileEditable", true);
				        } else {
				        	//	start verify phone activity
				        	i = new Intent(IdentityListActivity.this, VerifyPhoneActivity.class);
				        	i.putExtra("nextActivity", ProfileListActivity.class.getName());
				        }
	        			skipReload = true;
		        	} else if (action == ACTION_RECOVER_IDENTITY) {
		        		// Recovery follows the same phone check: with a stored number, CAID entry
		        		// opens in recover mode, otherwise phone verification runs first and hands
		        		// over to CAID entry.
		        		String mobile = Mobile.getMobile(getApplicationContext());
		        		if (!Util.isEmpty(mobile)) {
		        			//	start caid entry activity in recovery mode
		        			i = new Intent(IdentityListActivity.this, CaidEntryActivity.class);
		            		i.putExtra("caidEntryMode", CaidEntryActivity.RECOVER);
				        } else {
				        	//	start verify phone activity
				        	i = new Intent(IdentityListActivity.this, VerifyPhoneActivity.class);
				        	i.putExtra("nextActivity", CaidEntryActivity.class.getName());
				        }
		        	} else if (action == ACTION_EDIT_PROFILE) {
		        		// edit profile will be run after first of all we read pin
		        		resultIntent = new Intent(IdentityListActivity.this, CancellablePinEntryActivity.class);
		        		resultIntent.putExtra("IS_SMART_MODE", true);
	        			resultIntent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
	        			
	        			requestCode = REQUEST_CODE_EDIT_PROFILE;
	        			
	        			skipReload = true;
		        	} else if (action == ACTION_CONFIRM_ACCREDITATION) {
		        		// Confirm accredittion launches caid entry at once
		        		i = new Intent(IdentityListActivity.this, CaidEntryActivity.class);
	        			i.putExtra("caidEntryMode", CaidEntryActivity.CONFIRM);
		        	} else if (action == ACTION_UNSUBSCRIBE) {
		        		// Unsubscribe always calls cancellable PIN activity
		        		i = new Intent(IdentityListActivity.this, CancellablePinEntryActivity.class);
	        			i.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
	        			i.putExtra("pinAction", "unsubscribe");
		        	} else if (action == ACTION_CHANGE_PIN) {
		        		// Change PIN always calls cancellable PIN activity
		        		i = new Intent(IdentityListActivity.this, CancellablePinEntryActivity.class);
		        		i.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
		        		i.putExtra("pinAction", "changePIN");
		        	} else if (action == ACTION_VIEW_PROFILE) {
		        		// View profile calls PIN activity first
		        		resultIntent = new Intent(IdentityListActivity.this, CancellablePinEntryActivity.class);
		        		resultIntent.putExtra("IS_SMART_MODE", true);
	        			resultIntent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
	        			
	        			requestCode = REQUEST_CODE_VIEW_PROFILE;
		        	} else if (action == ACTION_BLOCK_IDENTITY) {
		        		// Block Identity always calls cancellable PIN activity
		        		i = new Intent(IdentityListActivity.this, CancellablePinEntryActivity.class);
		        		i.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_AUTHENTICATE);
		        		i.putExtra("pinAction", "block_identity");
		        	} else if (action == ACTION_UNBLOCK_IDENTITY) {
		        		// This options presents CAID entry to validate action
		        		i = new Intent(IdentityListActivity.this, CaidEntryActivity.class);
		        		i.putExtra("caidEntryMode", CaidEntryActivity.UNLOCK);
		        	} else
		        		Log.e("idbcn", ">>> Identity actions << NO IDENTIFIED >> has been pressed ");
		        
		        	// Each known action code sets exactly one of i or resultIntent. For an unknown
		        	// code both stay null, so only the error log above happens and nothing starts.
		        	if (i != null)
		        		IdentityListActivity.this.startActivity(i);
		        	else
		        		if (resultIntent != null) 
		        			IdentityListActivity.this.startActivityForResult(resultIntent, requestCode);
		        }
		    }
		});			
	}	
		
	/**
	 * Rebuilds the status header and action list for the given status code. A status matching no
	 * case adds no actions and leaves the silhouette and text as they were. Example:
	 * STATUS_REGISTERED gives an orange silhouette and four rows (edit profile, confirm
	 * accreditation, unsubscribe, change PIN).
	 */
	private void getIdentityActions(int status) {
		
		this.statusTextView = (TextView) this.findViewById(R.id.status_text_view);
		
		// Cleared first so a rebuild never keeps rows from the previous status. The same list
		// object is then wrapped by a fresh adapter below.
		this.actions.clear();
		
		// Constraints on actions
		if (register == null)
			register = new IdentityAction(getString(R.string.register), IdentityListActivity.ACTION_REGISTER);	        
        
		if (recoverIdentity == null)
			recoverIdentity = new IdentityAction(getString(R.string.recover_identity), IdentityListActivity.ACTION_RECOVER_IDENTITY);
		
		if (editProfile == null)
			editProfile = new IdentityAction(getString(R.string.edit_profile), IdentityListActivity.ACTION_EDIT_PROFILE);	        
		
		if (confirmAcreditation == null)
			confirmAcreditation = new IdentityAction(getString(R.string.confirm_acreditation), IdentityListActivity.ACTION_CONFIRM_ACCREDITATION);
		
		if (unsubscribe == null)
			unsubscribe = new IdentityAction(getString(R.string.unsubscribe), IdentityListActivity.ACTION_UNSUBSCRIBE);
		
		if (changePIN == null)
			changePIN = new IdentityAction(getString(R.string.changePIN), IdentityListActivity.ACTION_CHANGE_PIN);
		
		if (viewProfile == null)
			viewProfile = new IdentityAction(getString(R.string.view_profile), IdentityListActivity.ACTION_VIEW_PROFILE);
		
		if (blockIdentity == null)
			blockIdentity = new IdentityAction(getString(R.string.block_identity), IdentityListActivity.ACTION_BLOCK_IDENTITY);
		
		if (unBlockIdentity == null)
			unBlockIdentity = new IdentityAction(getString(R.string.unblock_identity), IdentityListActivity.ACTION_UNBLOCK_IDENTITY);	        
		
		// Append options to identity actions, depending on status... 
		
		switch (status) {
		case Mobile.STATUS_UNREGISTERED: // not registered

			this.siluetImage.setBackgroundResource(R.drawable.siluet_red);
			this.statusTextView.setText(getApplicationContext().getResources().getString(R.string.unregistered_status));
			this.statusTextView.setTextColor(Color.RED);	
			
			this.actions.add(this.register);			
			this.actions.add(this.recoverIdentity);
			break;

		case Mobile.STATUS_REGISTERED: // registered, not accredited
						
			this.siluetImage.setBackgroundResource(R.drawable.siluet_orange);
			this.statusTextView.setText(getApplicationContext().getResources().getString(R.string.registered_status));
			// Opaque orange: alpha 255, red 255, green 165, blue 0.
			this.statusTextView.setTextColor(Color.argb(255, 255, 165, 0));
			
			this.actions.add(this.editProfile);			
			this.actions.add(this.confirmAcreditation);
			this.actions.add(this.unsubscribe);
			this.actions.add(this.changePIN);
			
			
			break;

		case Mobile.STATUS_ACCREDITED: // accredited, unblocked
						
			this.siluetImage.setBackgroundResource(R.drawable.siluet_green);
			this.statusTextView.setText(getApplicationContext().getResources().getString(R.string.acredited_status));
			this.statusTextView.setTextColor(Color.GREEN);
			
			this.actions.add(this.viewProfile);
			this.actions.add(this.unsubscribe);
			this.actions.add(this.blockIdentity);
			this.actions.add(this.changePIN);
			
			break;
		case Mobile.STATUS_BLOCKED: // accredited, blocked
			
			this.siluetImage.setBackgroundResource(R.drawable.siluet_red);			
			this.statusTextView.setText(getApplicationContext().getResources().getString(R.string.blocked_status));
			this.statusTextView.setTextColor(Color.RED);
			
			this.actions.add(this.unBlockIdentity);
			this.actions.add(this.unsubscribe);		
			
			break;

		default:
			// There is no option as default
			break;
		}
		
		// Create adapter with actions and bind to list
		IdentityActionAdapter adaptador = new IdentityActionAdapter(IdentityListActivity.this, this.actions);
		this.listServices.setAdapter(adaptador);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_identity, menu);
		return true;
	}
	
	/**
	 * Runs every time the screen comes back into view, so status, prompts and the list are
	 * re-evaluated after every screen launched from here returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Read user status from preferences 
		int mystatus = Mobile.getStatus(getApplicationContext());
		
		long elapsedTime = System.currentTimeMillis() - Util.getLongPreference("appointment_time", getApplicationContext());
		
		int confirmedVersion = Mobile.getConfirmedVersion(getApplicationContext());
		
		// Accredited users must accept the current legal conditions
		if (confirmedVersion!=Config.V_LEGAL && mystatus == Mobile.STATUS_ACCREDITED){
			String urlLegal = getApplicationContext().getString(R.string.urlLegal);
			String mTextoBase = getApplicationContext().getString(R.string.activity_profile_conditions_text, urlLegal);
        			
			Intent i = new Intent(getApplicationContext(),
								WebViewNewConditionsActivity.class);
			i.putExtra("webURL", urlLegal);
			i.putExtra("title",
					getApplicationContext().getString(R.string.activity_preferences_conditions_title));
			startActivity(i);			
		}

		
		// MAKE POPUP DIALOG TO ASK FOR APPOINTMENT		
		if (mystatus == Mobile.STATUS_REGISTERED &&
				System.currentTimeMillis() - Util.getLongPreference("appointment_time", getApplicationContext()) > Config.appointmentLapseTime)
			{ 
			String urlLink = getApplicationContext().getString(R.string.appointment_dialog_message_url);
			String bodyText = getString(R.string.appointment_dialog_message, urlLink);

			showAppointmentPopup(getApplicationContext(),
				getString(R.string.appointment_dialog_title),
				getString(R.string.appointment_dialog_accept_button_text),
				getString(R.string.appointment_dialog_cancel_button_text),
				bodyText,
				getString(R.string.appointment_dialog_message_url),
				getString(R.string.appointment_dialog_title_url),
				REQUEST_CODE_APPOINTMENT);
			
		}
		
		// Unregistered users have nothing to fetch. After a flow that set skipReload, the list is
		// rebuilt from the local status just once, because clearing the flag lets the following
		// resume fetch again.
		if (mystatus != Mobile.STATUS_UNREGISTERED && skipReload == false) { // Try to download user info from rest server (only for registered & accredited users)				

			// The reply comes back through onUserInfoResponse, which rebuilds the list from the
			// status it stores.
			UserInfoRestTask.execute(IdentityListActivity.this, this, true, false);
			
		} else {
			skipReload = false;
			// Must update presentation when unregistered (either new or recovered from CAID)
			getIdentityActions(mystatus); 		
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Intent i;
		Intent browserIntent;
		
		// View and edit profile differ only in the profileEditable extra. A cancelled or failed
		// PIN entry (anything but RESULT_OK) opens nothing.
		switch (requestCode) {
		case REQUEST_CODE_VIEW_PROFILE:
			if (resultCode == RESULT_OK) {
				// View profile after reading good pin code
				i = new Intent(IdentityListActivity.this, ProfileListActivity.class);
        		i.putExtra("profileEditable", false); // profile fields won't be editable				
				IdentityListActivity.this.startActivity(i);
			}
			break;
		case REQUEST_CODE_EDIT_PROFILE:
			if (resultCode == RESULT_OK) {
				// Edit profile after reading good pin code
				i = new Intent(IdentityListActivity.this, ProfileListActivity.class);
        		i.putExtra("profileEditable", true); // profile fields WILL BE editable
				IdentityListActivity.this.startActivity(i);
			}
			break;
			
		case REQUEST_CODE_APPOINTMENT:
			
			// Accepting the appointment popup opens the appointment link with ACTION_VIEW, so the
			// system picks an app such as a browser to handle it.
			if (resultCode == RESULT_OK) {
				// APPOINTMENT ACCEPTED, NEED TO GIVE USER THE URL SO HE GETS ONE
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						getApplicationContext().getResources().getString(R.string.appointment_dialog_message_url)));
				startActivity(browserIntent);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onUserInfoResponse(int response, User user) {
		
		if (response == 0) {
			
			int mystatus = Mobile.getStatus(this);
			
			int status = user.getStatus();
			
			if ( status == Mobile.STATUS_UNREGISTERED ) {
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);				
			} else
				if ( status == Mobile.STATUS_REGISTERED ) {
					// A server REGISTERED does not override a locally blocked state.
					if (mystatus != Mobile.STATUS_BLOCKED)
						Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REGISTERED);
				} else
					if ( status == Mobile.STATUS_ACCREDITED ) {
						// Accredited on the server but registered locally: the stored status is
						// not changed here. A notice is shown unless registerToAccreditted is set,
						// and skipReload avoids an immediate refetch.
						if (mystatus == Mobile.STATUS_REGISTERED) {
							skipReload = true;
							if (!Mobile.registerToAccreditted)
								Util.alertInformation(getApplicationContext(), R.string.activity_profile_status_accredited);
						}
					} 
					else
						if ( status == Mobile.STATUS_BLOCKED ) {
							Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);							
						}			

		} else if (response == 102) 
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);
		else if (response == 2) 
			Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);
		else
			skipReload = true;
		
		// Re-reads the stored status after the writes above, so the list shows what was just
		// saved. For example, reply 2 stores UNREGISTERED and the list shows register and recover.
		int status = Mobile.getStatus(getApplicationContext());
		getIdentityActions(status);			
	}		

	/**
	 * Opens the two-button popup for a result under forResult, passing it every text and the link.
	 * The time is saved right after the launch, so the lapse check in onResume counts from when
	 * the popup was shown, whether or not the user accepts.
	 */
	private void showAppointmentPopup(Context context, String title, String acceptButtonText, String cancelButtonText, String msg, String url, String webTitle, int forResult) {
		Intent i = new Intent(IdentityListActivity.this, PopupMessageTwoButtonsActivity.class);
		i.putExtra("title", title);
		i.putExtra("body", msg);
		i.putExtra("accept_button_title", acceptButtonText);
		i.putExtra("cancel_button_title", cancelButtonText);
		i.putExtra("webTitle", webTitle);
		i.putExtra("urlLink", url);
		startActivityForResult(i, forResult);
		
		// Save in preferences the time the popup was shown
		Util.savePreference("appointment_time", System.currentTimeMillis(), getApplicationContext());
	}

}
