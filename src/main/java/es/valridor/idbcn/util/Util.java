/*
 * Shared helpers for typed reads and writes of the default shared preferences, popup screens
 * started as activities with title and body extras, and a blank-string test. Each save commits
 * synchronously, and each getter returns a fixed default when the key is absent: an empty string,
 * 0 or false. The alert variants only pick a title string resource and pass through to showPopup.
 * The string constants serve as preference, extra and setting keys shared across the app.
 */
package es.valridor.idbcn.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.ui.PopupMessageActivity;
import es.valridor.idbcn.ui.PopupMessageTwoButtonsActivity;
import es.valridor.idbcn.ui.PopupMessageYesNoActivity;

import java.util.Locale;

public class Util {

	public static final String DESCRIPTION = "description";
	public static final String MENU = "menu";
	public static final String CALLBACK = "callback";
	public static final String ALERT = "alert";
	public static final String REGISTER = "register";
	public static final String CHANGE_PIN = "changePIN";
	public static final String BLOCK_IDENTITY = "block_identity";
	public static final String ACREDITED = "acredited";
	public static final String UNSUBSCRIBE = "unsubscribe";
	public static final String PUSH_AUTHENTICATION = "push_authentication";
    public static final String SHOW_SECURITY_INFO = "show_security_info";
	public static final String UN_LOCKED = "unlocked";
	public static final String TOKEN = "token";
	public static final String TOKEN_PREFERENCES = TOKEN;


	public static final String APPOINTMENT_TIME = "appointment_time";
	public static final String PROFILE_EDITABLE = "profileEditable";
	
	public static final String CATALAN_CODE = "ca";
	public static final String SPANISH_CODE = "es";
	public static final String ENGLISH_CODE = "en";
	public static final String CATALAN = "CATALAN";
	public static final String SPANISH = "SPANISH";
	public static final String ENGLISH = "ENGLISH";
	public static final String LANGUAGE_PREFERENCES = "language";
	
	public static final int PREFERENCE_CONTACT_IDBCN = 0;
	public static final int PREFERENCE_RECOMMEND = 1;
	public static final int PREFERENCE_VISIT = 2;
	public static final int PREFERENCE_HELP = 3;
	public static final int PREFERENCE_CONDITIONS = 4;
	public static final int PREFERENCE_VERSION = 5;
	
	public static final String URLIDBCN = "urlIdBCN";
	public static final String LOGINTIME = "loginTime";
	public static final String URLHELP = "urlHelp";
	public static final String URLLEGAL = "urlLegal";

	public static final String EMAILIDBCNTO = "emailBCNCatTo";
	public static final String URLCONNECTIONTIMEOUT = "urlConnectionTimeout";

	public static final String CAID_ENTRY_MODE = "caidEntryMode";
	public static final String PIN_ENTRY_MODE = "pinEntryMode";
	public static final String PIN_ACTION = "pinAction";
	public static final String URLCONSENT = "urlConsent";
	public static final String URLROOTPATH = "urlRootPath";
    
	/**
	 * Passing null as the value removes the key, so a later getStringPreference returns the empty
	 * default.
	 */
	public static void savePreference(String preferenceKey, String preferenceValue, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(preferenceKey, preferenceValue);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked.
		editor.commit();
	}

	public static void savePreference(String preferenceKey, int preferenceValue, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(preferenceKey, preferenceValue);
		editor.commit();
	}

	public static void savePreference(String preferenceKey, boolean preferenceValue, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(preferenceKey, preferenceValue);
		editor.commit();
	}
	
	public static void savePreference(String preferenceKey, long preferenceValue, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(preferenceKey, preferenceValue);
		editor.commit();
	}	

	public static String getStringPreference(String preferenceKey, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key gives "" rather than null.
		return sp.getString(preferenceKey, "");
	}
	
	public static int getIntPreference(String preferenceKey, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(preferenceKey, 0);
	}    

	public static boolean getBooleanPreference(String preferenceKey, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(preferenceKey, false);
	}
	
	public static long getLongPreference(String preferenceKey, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long l;
		try {
			// A key last saved with the int overload makes getLong throw ClassCastException, so
			// the int is read and widened instead. Mobile stores PIN_OK_DATE both ways.
			l = sp.getLong(preferenceKey, 0);
		} catch (ClassCastException e) {
			l = sp.getInt(preferenceKey, 0);
		}
		return l;
	}	
	
	/**
	 * Unlike the other helpers this is an instance method. It also changes the process-wide
	 * default Locale, which Mobile.updateLanguage does not.
	 */
	public void setLanguage(String language, Context context) {
		
		Locale locale = new Locale(language);

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

	}

    public static void showPopupWithButton(Context context, String title, String msg, String buttonText, String url) {

        Intent intent = new Intent(context, PopupMessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        intent.putExtra("buttonText", buttonText);
        // The url extra is left out when url is null.
        if (url != null) intent.putExtra("url", url);
        // FLAG_ACTIVITY_NEW_TASK lets contexts that are not an Activity start the popup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
        
    }
    
    public static void showPopup(Context context, String title, String msg) {

        Intent intent = new Intent(context, PopupMessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
        
    }

    public static void showTwoButtonsPopup(Context context, String title, String msg) {

        Intent intent = new Intent(context, PopupMessageTwoButtonsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        // There is no NEW_TASK flag here: the result goes back to the calling Activity with
        // request code 1, so context must be an Activity or the cast below fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		((Activity)context).startActivityForResult(intent, 1);

    }

    /**
     * Started the same way as showTwoButtonsPopup, with the same request code 1 and the same need
     * for an Activity.
     */
    public static void showYesNoPopup(Context context, String title, String msg) {

        Intent intent = new Intent(context, PopupMessageYesNoActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		((Activity)context).startActivityForResult(intent, 1);

    }
    
    
    
	/**
	 * The title comes from util_alert_information_title, and the message text is shown as given.
	 */
	public static void alertInformation(Context context, String message) {
    	showPopup(context, context.getResources().getString(R.string.util_alert_information_title), message);
	}
    
    public static void alertInformation(Context context, int messageId) {
    	showPopup(context, context.getResources().getString(R.string.util_alert_information_title), context.getResources().getString(messageId));
    }

    public static void alert(Context context, String message) {
    	showPopup(context, context.getResources().getString(R.string.util_alert_title), message);
	}
    
    /**
     * Both the title and the message are string resource ids, resolved here.
     */
    public static void alertWithTitle(Context context, int titleId, int messageId) {
    	showPopup(context, context.getResources().getString(titleId), context.getResources().getString(messageId));
    }

    public static void alert(Context context, int messageId) {
    	showPopup(context, context.getResources().getString(R.string.util_alert_title), context.getResources().getString(messageId));
    }

    public static void alertError(Context context, String message) {
    	showPopup(context, context.getResources().getString(R.string.util_alert_error_title), message);
	}
	    
    /**
     * This is the form Mobile uses for the bad-uid reply and RTidbcn uses when a request returns
     * no data.
     */
    public static void alertError(Context context, int messageId) {
        showPopup(context, context.getResources().getString(R.string.util_alert_error_title), context.getResources().getString(messageId));
    }

	public static boolean isEmpty(String value) {
		// Whitespace-only text counts as empty: "  " trims to length 0.
		return value == null || value.trim().length() == 0;
	}
	
}
