/*
 * Shows the menu entries fetched from the server and runs a chain of steps when one is tapped. The
 * steps are PIN entry, then a user-info lookup, then an authenticate request, then signing of the
 * returned ticket, then verification, and finally a web view of the entry's action URL with
 * placeholders filled. Shared fields carry state between these asynchronous callbacks: item holds
 * the tapped entry, myprocedure the pending request, user the data used for the URL, and
 * errorMilis the menu retry delay. Each step starts only from the callback of the previous one.
 */
package es.valridor.idbcn.menu;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.rest.UserInfoRestListener;
import es.valridor.idbcn.rest.UserInfoRestTask;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.WebViewActivity;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.JSON;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.User;
import es.valridor.idbcn.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemListActivity extends ListActivity implements UserInfoRestListener {
	
	/**
	 * Used both as the startActivityForResult request code and as the pinEntryMode extra;
	 * onActivityResult matches on it.
	 */
	protected static final int ENTER_PIN_FOR_AUTHORIZATION = 0;
	/**
	 * The authenticate request is built in callProcedureRequest and held here until
	 * onUserInfoResponse adds the document data and executes it.
	 */
	private RTidbcn myprocedure;
	/**
	 * Set only in onUserInfoResponse, for registered or accredited users; procedureHasBeenSelected
	 * reads it after verification succeeds.
	 */
	protected User user;
	private int userServerStatus = 0;
	/**
	 * Shared with the adapter built in parseMenuItems; cleared and refilled on each successful
	 * menu response, and its size decides the waiting mode in callMenu.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();
	private Context context = null; 

    /**
     * Reused for every Flurry event, so it is cleared before each new action is put in.
     */
    private Map<String, String> procedure_params = new HashMap<String, String>();
	/**
	 * Time of the last failed menu request in milliseconds, where 0 means no failure. Example: a
	 * failure at t and a resume at t+10000 skips the request, while a resume at t+31000 fetches
	 * again.
	 */
	private long errorMilis = 0;
	
	/**
	 * The entry tapped most recently; onActivityResult reads it when the PIN activity returns.
	 */
	private MenuItem item = null;
	
    protected void onCreate(Bundle savedInstanceState) {

    	Mobile.updateLanguage(getApplicationContext());
    	// Window features must be requested before setContentView, otherwise Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        
        context = this;
        
    } 
    
    protected void onResume() {
    	
    	// After a connection error, wait 30 seconds before asking for the menu again
    	if (errorMilis == 0 || errorMilis + 30000 < System.currentTimeMillis())
	    	callMenu();
    	
    	// Reset after the check, so the delay holds back only the first resume after a failure.
    	// Example: fail at t, resume at t+5000 (skipped), then resume at t+6000 (fetched).
    	errorMilis = 0;
    	
    	super.onResume();

    }

    /**
     * Appends one MenuItem per object of the "response" array; the caller clears items first. A
     * new adapter and click listener are set on every call, and a JSONException propagates to the
     * handler in callMenu.
     */
    private void parseMenuItems(JSONObject response) throws JSONException {

    	JSONArray resp = response
    			.getJSONArray("response");
    	
    	for (int i = 0; i < resp.length(); i++) {
    			JSON menuItemInfo = new JSON(resp.getJSONObject(i));
    			
    			MenuItem item = new MenuItem(menuItemInfo.getString("image"),
    					menuItemInfo.getString("url"),
    					menuItemInfo.getString("title"),
    					menuItemInfo.getString("subtitle"),
    					menuItemInfo.getString("procedure"),
    					menuItemInfo.getInt("level"),
    					menuItemInfo.getInt("level"),
    					menuItemInfo.getInt("age"));
    			items.add(item);
    	}
    	
    	MenuItemAdapter adaptador = new MenuItemAdapter(this, items);
		
		ListView listItems = getListView();
		
		listItems.setAdapter(adaptador);
		// Entries with an action URL always go to PIN entry. Entries without one, or a null entry,
		// go on only if the locally stored status is accredited.
		listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	 
	    	  item = items.get(position);
	    	  
	    	  // Items without an action can only be used by accredited users
	    	  if (item == null || Util.isEmpty(item.getActionURL())) {
	    		  // When the server status says accredited but the local one does not, the user is
	    		  // told about accreditation rather than refused.
	    		  if (userServerStatus == Mobile.STATUS_ACCREDITED && Mobile.getStatus(getApplicationContext()) != Mobile.STATUS_ACCREDITED) {
	    			  Util.alertError(getApplicationContext(), R.string.activity_profile_status_accredited);
	    			  return;
	    		  }
	    		  if (Mobile.getStatus(getApplicationContext()) != Mobile.STATUS_ACCREDITED) {
	    			  // A blocked user gets a titled alert, and every other non-accredited status
	    			  // gets the plain "not enough level" error.
	    			  if (Mobile.getStatus(getApplicationContext()) == Mobile.STATUS_BLOCKED) {
	    				  Util.alertWithTitle(getApplicationContext(), R.string.invalid_option, R.string.activity_menu_not_enough_level_blocked);
	    			  } else {
	    				  Util.alertError(getApplicationContext(), R.string.activity_menu_not_enough_level);
	    			  }
	    			  return;
	    		  }
	    	  }
	    	  
	    	  // The PIN result comes back through onActivityResult under the same request code.
	    	  Intent intent = new Intent(getApplicationContext(), CancellablePinEntryActivity.class);
	    	  intent.putExtra("IS_SMART_MODE", true);
	    	  intent.putExtra("pinEntryMode", ENTER_PIN_FOR_AUTHORIZATION);
	    	  startActivityForResult(intent, ENTER_PIN_FOR_AUTHORIZATION);
	    	
	    	}
		});
    }
    
	/**
	 * Only RESULT_OK for the PIN request moves on, and a cancelled PIN does nothing. The Flurry
	 * event is logged before the authenticate chain starts for the stored item.
	 */
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case ENTER_PIN_FOR_AUTHORIZATION:
				if (resultCode == RESULT_OK) {
					procedure_params.clear();
					procedure_params.put("action", item.getProcedure());
					FlurryAgent.logEvent("procedure_begin", procedure_params);
					callProcedureRequest(item);
				}
                break;
				
			default:
				break;
		}
	}
    
    /**
     * Requests "/menu" with the mobile and status data. Error 0 replaces the list, a non-zero
     * error shows the server's cause, and a null response records errorMilis for the delay in
     * onResume.
     */
    private void callMenu() {
    	
    	RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {
			
			@Override
			public void onPostExecute(int result, JSONObject response) {
				
				if (response != null) {
					try {
						if (response.getInt("error") == 0) {
							items.clear();
							parseMenuItems(response);
						}
						else {
							Util.alertError(getApplicationContext(), response.getString("cause"));
							
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						Util.alertError(getApplicationContext(), R.string.server_bad_response);
					}  
				} else {
					errorMilis = System.currentTimeMillis();
					Util.alertError(getApplicationContext(), R.string.server_connect_error);
				}
			}

		}, this);
    	
    	// Waiting mode is turned off only when entries are already listed, so the first load keeps
    	// the default.
    	if (items.size() > 0)
    		rt.setWaitingMode(false);
    	
    	rt.addMobile(getApplicationContext());
    	rt.addStatus(getApplicationContext());
		rt.execute("/menu");
    
    }
    
    /**
     * The request is not sent here; it runs in onUserInfoResponse only if the user's status allows
     * it.
     */
    private void callUserInfoAndExecuteProcedure(RTidbcn procedure) {
	
    	myprocedure = procedure;
        UserInfoRestTask.execute(context, this, true);
        
    }
    
    /**
     * Builds the authenticate request. On result 0 the listener signs the returned ticket with the
     * last PIN and the mobile number and passes it to verification. Each other result code maps to
     * its own message, and unknown codes map to the default text.
     */
    private void callProcedureRequest(final MenuItem item) {
		RTidbcn rt = new RTidbcn(
		    	new DefaultRestTaskListener() {
			
					@Override
					public void onPostExecute (int result, JSONObject response) {
		
						if (response != null) {
							try {
								if (result == 0) {
									String ticket = response.getJSONObject("response").getString("ticket");
									String signature = Crypt.sign(getApplicationContext(), ticket,
										Mobile.lastPin, Mobile.getMobile(getApplicationContext()));
									// A null signature is handled like a bad key: an alert is
									// shown and the stored status becomes unregistered.
									if (signature == null)
										throw new InvalidKeyException("");
									callProcedureVerification(ticket, signature, item);
								} else {
									response.getString("cause");
									String text;
									switch (result) {
										case 101:
											text = getApplicationContext().getString(R.string.authenticate_101);
											break;
											
										case 103:
											text = getApplicationContext().getString(R.string.authenticate_103);
											break;
											
										case 104:
											text = getApplicationContext().getString(R.string.authenticate_104);
											break;
											
										case 105:
											text = getApplicationContext().getString(R.string.authenticate_105);
											break;
											
										case 106:
											text = getApplicationContext().getString(R.string.authenticate_106);
											break;
											
										case 109:
											text = getApplicationContext().getString(R.string.authenticate_109);
											break;
											
										case 110:
											text = getApplicationContext().getString(R.string.authenticate_110);
											break;
											
										default:
											text = getApplicationContext().getString(R.string.authenticate_default);
											break;
									}
									Util.alertError(getApplicationContext(), text);
								}
							} catch (JSONException e) {
								Util.alertError(getApplicationContext(), R.string.server_bad_response);
							} catch (InvalidKeyException e) {
								Util.alertError(getApplicationContext(), R.string.signature_invalid);
								Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);
							} catch (Exception e) {
								Util.alertError(getApplicationContext(), R.string.signature_error);
							}
						} else {
							Util.alertError(getApplicationContext(), R.string.server_connect_error);
						}
					}
			
				}, this);
			// Item level 2 is sent as "1" and every other level as "0"; for example, level 3 sends
			// "0".
			int level = 0;
			if (item.getLevel() == 2)
				level = 1;
			rt.addParameter("level", String.valueOf(level));
			rt.addParameter("procedure", item.getProcedure());
			rt.addParameter("minAge", item.getAge());
			// Only the endpoint is stored here; execute() is called later without arguments in
			// onUserInfoResponse.
			rt.setFile("/user/authenticate");
			
			callUserInfoAndExecuteProcedure (rt);
		
		}
    
    /**
     * Sends the signed ticket for checking. Error 0 logs the event and opens the procedure, known
     * codes map to messages, and other codes show the server's cause text.
     */
    private void callProcedureVerification (final String ticket, final String signature, final MenuItem item) {
    
    	RTidbcn rt = new RTidbcn(
    		new DefaultRestTaskListener() {
			
				@Override
				public void onPostExecute (int result, JSONObject response) {
	
					if (response != null) {
						try {
							int error = response.getInt("error");
							if (error == 0) {
								procedure_params.clear();
								procedure_params.put("action", item.getProcedure());
								FlurryAgent.logEvent("procedure_verified", procedure_params);
								procedureHasBeenSelected(item, ticket, user);
							} else {
								response.getString("cause");
								String text;
								switch (error) {
									case 102:
										text = getApplicationContext().getString(R.string.verification_102);
										break;
										
									case 103:
										text = getApplicationContext().getString(R.string.verification_103);
										break;
									
									case 104:
										text = getApplicationContext().getString(R.string.verification_104);
										break;
									
									case 105:
										text = getApplicationContext().getString(R.string.verification_105);
										break;
										
									case 500:
										text = getApplicationContext().getString(R.string.verification_500);
										break;
								
									default:
										text = response.getString("cause");
										break;
								}
								Util.alertError(getApplicationContext(), text);
							}
						} catch (JSONException e) {
							Util.alertError(getApplicationContext(), R.string.server_bad_response);
						}
					} else {
						Util.alertError(getApplicationContext(), R.string.server_connect_error);
					}
				}
	
			}, this);
		rt.addParameter("ticket", ticket);
		rt.addParameter("sig", signature);
		rt.execute("/verification/user");
	}
    
    /**
     * Fills the action URL with the user's data and opens it in WebViewActivity under the entry's
     * title.
     */
    private void procedureHasBeenSelected(MenuItem item, String ticket, User user) {
		
    	String url = item.getActionURL();
	
    	int docType = user.getDocType();
		if (docType == 2)
			docType = 2;
			
		// The language is lowercased, then "en" gets "_GB" and any other language gets "_ES"; for
		// example, "CA" becomes "ca_ES".
		Locale locale = new Locale(Mobile.getLanguage(getApplicationContext()).toLowerCase(Locale.getDefault()));
		String formatLocale = locale.toString();
		if (locale.toString().equals("en"))
			formatLocale = formatLocale.concat("_GB");
		else
			formatLocale = formatLocale.concat("_ES");
		
		// Fill the placeholders of the action URL with the user's data
		try {		
			// replaceAll treats $ and \ in the replacement specially, but URLEncoder turns them
			// into %24 and %5C, so the encoded values are inserted literally. %ID% does not match
			// inside %ID_TYPE% or %ID_STATUS%. If encoding throws, url keeps the raw action URL
			// with its placeholders.
			url = url
				.replaceAll("%NAME%", URLEncoder.encode(user.getName(), "UTF8"))
				.replaceAll("%SURNAME1%", URLEncoder.encode(user.getSurname(), "UTF8"))
				.replaceAll("%SURNAME2%", URLEncoder.encode(user.getSurname2(), "UTF8"))
				.replaceAll("%ID_TYPE%", URLEncoder.encode(String.valueOf(docType), "UTF8"))
				.replaceAll("%ID%", URLEncoder.encode(user.getDoc(), "UTF8"))
				.replaceAll("%PHONE%", URLEncoder.encode(Mobile.getMobile(getApplicationContext()), "UTF8"))
				.replaceAll("%ID_STATUS%", URLEncoder.encode(String.valueOf(user.getStatus()), "UTF8"))
				.replaceAll("%PROCEDURE%", URLEncoder.encode(item.getProcedure(), "UTF8"))
				.replaceAll("%EMAIL%", URLEncoder.encode(user.getEmail(), "UTF8"))
				.replaceAll("%ALIAS%", URLEncoder.encode(user.getAlias(), "UTF8"))
				.replaceAll("%LOCALE%", URLEncoder.encode(formatLocale, "UTF8"))
				.replaceAll("%AGE%", URLEncoder.encode(Integer.toString(user.getAge()), "UTF8"))
				.replaceAll("%TICKET%", URLEncoder.encode(ticket, "UTF8"));			
				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
			
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("webURL", url);
		intent.putExtra("title", item.getTitle());
				
		startActivity(intent);
	
	}

	/**
	 * Acts only on response 0. Each status shows its own message, and unregistered, blocked or
	 * revoked statuses are also stored locally. Only registered or accredited users, and not an
	 * accredited user whose local status differs, reach the pending request.
	 */
	@Override
	public void onUserInfoResponse(int response, User user) {
		
		if (response == 0) {
			
			int status = user.getStatus();
			
			if (status == Mobile.STATUS_ACCREDITED && status != Mobile.getStatus(getApplicationContext())) {  
				Util.alert(getApplicationContext(), R.string.activity_profile_status_accredited);
			} else if (status == Mobile.STATUS_UNREGISTERED) {
				Util.alertError(getApplicationContext(), R.string.activity_menu_not_enough_level);
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_UNREGISTERED);
			} else if (status == Mobile.STATUS_BLOCKED) {
				Util.alertError(getApplicationContext(), R.string.activity_menu_blocked);
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_BLOCKED);
			} else if (status >= Mobile.STATUS_REVOKED) {
				Util.alertError(getApplicationContext(), R.string.activity_menu_revoked);
				Mobile.setStatus(getApplicationContext(), Mobile.STATUS_REVOKED);
			} else if (status == Mobile.STATUS_REGISTERED || status == Mobile.STATUS_ACCREDITED){
				
				this.user = user;

				int docType = user.getDocType();
				if (docType == 2)
					docType = 2;
				
				// The document data is added just before sending, completing the request built in
				// callProcedureRequest.
				myprocedure.addParameter("doctype", docType);
				myprocedure.addParameter("doc", user.getDoc());
				myprocedure.execute();
			} 
		}
	}
	
}
