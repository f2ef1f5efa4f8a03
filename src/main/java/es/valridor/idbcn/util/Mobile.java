/*
 * Keeps the device's registration state in the default shared preferences through Util: phone
 * number, status, PIN hash, PIN error count, time of the last correct PIN and the language choice.
 * A PIN that is set or accepted here leaves its padded text in lastPin, which savePrivateKey and
 * updatePrivateKey then pass to Crypt with the phone number. Status changes can cascade: a status
 * of revoked or higher wipes everything through clearAll, and blocked drops the PIN. refreshPush
 * sends the push id to the server once per id, with the in-memory notified flag recording success;
 * a server error 20 wipes the stored state.
 */
package es.valridor.idbcn.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;

import cat.bcn.idbcn.R;

import es.valridor.android.network.Crypt;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Mobile {

    /**
     * Status codes stored under the STATUS preference. setStatus turns any value from
     * STATUS_REVOKED upward into STATUS_UNREGISTERED after wiping the stored state, so 4 is never
     * stored through it.
     */
    public final static int STATUS_UNREGISTERED = 0;
    public final static int STATUS_REGISTERED = 1;
    public final static int STATUS_ACCREDITED = 2;
    public final static int STATUS_BLOCKED = 3;
    public final static int STATUS_REVOKED = 4;

    private static final String PREFERENCE_CERTIFICATE = "CERTIFICATE";
    private static final String PREFERENCE_STATUS = "STATUS";
    private static final String PREFERENCE_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String PREFERENCE_PIN_ERROR_COUNT = "PIN_ERROR_COUNT";
	private static final String PREFERENCE_UID = "PREFERENCE_UID";
    private static final String CONFIRMED_VERSION = "CONFIRMED_VERSION";
    private static final String PREFERENCE_PIN_HASH = "PIN_HASH";
    private static final String PREFERENCE_PIN_OK_DATE = "PIN_OK_DATE";
    private static final String PREFERENCE_PRIVATE_KEY = "PRIVATE_KEY";

    /**
     * Held only in memory: pushId starts null and notified starts false in each new process, so
     * the first refreshPush after setPushId in a new process sends the id again.
     */
    private static String pushId;
    private static boolean notified = false;
    /**
     * Padded text of the last PIN that was set or accepted. An empty value makes toPin fall back
     * to the stored PIN hash.
     */
    public static String lastPin = "";
    /**
     * Key given to setPrivateKey, kept here until savePrivateKey hands it to Crypt.
     */
    private static String mPrivateKey = "";
    public static boolean registerToAccreditted = false;

    public static int getConfirmedVersion(Context context) {
        return Util.getIntPreference(CONFIRMED_VERSION, context);
    }

    public static void setConfirmedVersion(Context context, int version) {
        Util.savePreference(CONFIRMED_VERSION, version, context);
    }

    public static String getMobile(Context context){
        return Util.getStringPreference(PREFERENCE_PHONE_NUMBER, context);
    }
    
    public static String getUUID(Context context){
    	// Same ANDROID_ID value that refreshPush sends as phoneid.
    	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    }    

    /**
     * Saving a null number skips the push refresh. Any other number calls refreshPush, which still
     * does nothing without a push id and a registered status.
     */
    public static void setMobile(Context context, String mobile) {
    	Util.savePreference(PREFERENCE_PHONE_NUMBER, mobile, context);
		if (mobile != null) {
			refreshPush(context);
		}
    }

    public static int getStatus(Context context) {
        // The stored status only counts while both the phone number and private key preferences
        // are non-null; otherwise the device reports STATUS_UNREGISTERED whatever is stored.
        return (getMobile(context) != null && Util.getStringPreference(PREFERENCE_PRIVATE_KEY, context) != null)
        		? Util.getIntPreference(PREFERENCE_STATUS, context)
        		: STATUS_UNREGISTERED;
    }

    public static void setStatus(Context context, int status) {
    	// Example: setStatus(4) calls clearAll, which itself calls setStatus(0) and stores 0; this
    	// call then stores 0 again.
    	if (status >= STATUS_REVOKED) {
    		status = STATUS_UNREGISTERED;
    		Mobile.clearAll(context);
    	} else if (status == STATUS_BLOCKED) {
    		// Blocking keeps status 3 but clears the error counter, the PIN hash and the last PIN
    		// time, so a new PIN has to be set.
    		Mobile.resetAttempts(context);
    		resetPin(context);
    	}
        Util.savePreference(PREFERENCE_STATUS, status, context);
    }

    public static void setPushId(Context context, String id) {
        // A new id clears notified so refreshPush sends it again. The same id still calls
        // refreshPush, which returns early if that id was already accepted. id must not be null,
        // since equals is called on it.
        if (!id.equals(pushId)) {
            pushId = id;
            notified = false;
        }
        Mobile.refreshPush(context);
    }
    
    public static void setPrivateKey(String value){
        mPrivateKey = value;
    }
    
    private static String toPin(Context c, String s){
        // An empty string means no PIN is held in memory, as at process start, and the stored PIN
        // hash is used instead.
        return s.equals("") ? Util.getStringPreference(PREFERENCE_PIN_HASH, c) : s;
    }
    
    public static void savePrivateKey(Context context){
        // Call after setPin or a successful PIN check, so that lastPin holds the PIN that goes
        // with this key.
        Crypt.savePrivateKey(context, mPrivateKey, toPin(context, lastPin), Mobile.getMobile(context));
    }    

    public static void updatePrivateKey(Context context, String previousPin){
        // previousPin is the PIN the key was saved under. The new one comes from lastPin, so
        // setPin must run before this.
        Crypt.updatePrivateKey(context, previousPin, toPin(context, lastPin), Mobile.getMobile(context));
    }    
    
    public static void setCertificate(Context context, String certificate){
        Util.savePreference(PREFERENCE_CERTIFICATE, certificate, context);
}

    /**
     * Clears the last-success time and the error counter before storing the new hash, so a fresh
     * PIN starts logged out with three attempts.
     */
    public static void setPin(Context context, int pin) {
        Util.savePreference(PREFERENCE_PIN_OK_DATE, 0, context);
    	Mobile.resetAttempts(context);
        String cpin = Crypt.hashN(pin);
        Util.savePreference(PREFERENCE_PIN_HASH, cpin, context);
        // %4d pads to width four with leading spaces: 123 becomes " 123" and 1234 stays "1234".
        // checkPinWithoutPenalty builds the same text.
        Mobile.lastPin = String.format("%4d", pin);
    }
    
    public static void resetPin(Context context) {
        Util.savePreference(PREFERENCE_PIN_OK_DATE, 0, context);
        Mobile.resetAttempts(context);
        Util.savePreference(PREFERENCE_PIN_HASH, null, context);
    }    
    
    /**
     * Compares hashes only and touches no counters, so a caller can test a PIN without using up an
     * attempt. A match still updates lastPin.
     */
    public static boolean checkPinWithoutPenalty(Context context, int pin) {
    	String cpin = Crypt.hashN(pin);
    	boolean ok = cpin.equals(Util.getStringPreference(PREFERENCE_PIN_HASH, context));
		if (ok) {
			Mobile.lastPin = String.format("%4d", pin);
		}
    	return ok;
    }

    public static boolean checkPin(Context context, String sPin) {
        boolean ok = false;
        try {
            // Non-numeric input throws here and is then counted as a wrong PIN below.
            int pin = Integer.parseInt(sPin);
            ok = checkPinWithoutPenalty(context, pin);
        } catch (NumberFormatException ignored) { }
        if (ok) {
        	Mobile.resetAttempts(context);
            // The stored success time starts the session window that checkIfLogged tests.
            Util.savePreference(PREFERENCE_PIN_OK_DATE, System.currentTimeMillis(), context);
        } else {
        	int errors = Util.getIntPreference(Mobile.PREFERENCE_PIN_ERROR_COUNT, context);
        	// The counter stops at 3, so getRemainingAttempts never drops below 0; two failures
        	// give 3 - 2 = 1 left. Nothing here blocks the user, because blockUser is a separate
        	// call.
        	if (errors < 3) {
        		Util.savePreference(Mobile.PREFERENCE_PIN_ERROR_COUNT, ++errors, context);
        	}
        }
    	return ok;
    }

    public static int getRemainingAttempts(Context context) {
    	return 3 - Util.getIntPreference(Mobile.PREFERENCE_PIN_ERROR_COUNT, context);
    }

    public static void resetAttempts(Context context) {
        Util.savePreference(Mobile.PREFERENCE_PIN_ERROR_COUNT, 0, context);
    }

    public static void refreshPush(final Context context) {
    	String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
    	// Sends only when the id has not been accepted yet, the device counts as registered, a
    	// phone id exists and a push id is set. Otherwise it returns without doing anything.
    	if (!notified && getStatus(context) != STATUS_UNREGISTERED && getStatus(context) != STATUS_REVOKED && getMobile(context) != null
				&& uid != null && !Util.isEmpty(pushId)) {
            RTidbcn req = new RTidbcn(new DefaultRestTaskListener() {

                @Override
                public void onCancelled() {
                    super.onCancelled();
                    // A cancelled request leaves the id marked as unsent, so a later call tries
                    // again.
                    notified = false;
                }

                @Override
                public void onPostExecute(int returnCode, JSONObject data) {
                    try {
                        if (data != null) {
                            int error = data.getInt("error");
                            // Only error 0 marks the id as sent. Error 20 shows an alert and wipes
                            // the stored registration, and any other code leaves notified false
                            // for a later retry. A reply without an error field throws
                            // JSONException, which is ignored.
                            switch (error) {
                                case 0:
                                    notified = true;
                                    break;
                                case 20:
                                    Util.alertError(context,
                                    		R.string.error_104_bad_uid);
                                    Mobile.clearAll(context);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            });
            req.addMobile(context);
            req.addParameter("pushid", pushId);
            req.addParameter("type", "2");
            req.addParameter("phoneid", uid);
            req.execute("/mobile/refresh");
        }

    }

    public static void clearAll(Context context){
        // Removes the number, PIN hash and certificate, zeroes the counters and times, and
        // invalidates the key through Crypt. It ends with setStatus(0), which takes the plain save
        // path because 0 is below STATUS_BLOCKED.
        Util.savePreference(Mobile.PREFERENCE_PHONE_NUMBER, null, context);
        Util.savePreference(Mobile.PREFERENCE_PIN_ERROR_COUNT, 0, context);
    	Util.savePreference(Util.APPOINTMENT_TIME, 0, context);
    	Util.savePreference(Mobile.PREFERENCE_PIN_HASH, null, context);
    	// (long)0 stores a long, while setPin and resetPin store an int under the same key;
    	// getLongPreference reads either.
    	Util.savePreference(Mobile.PREFERENCE_PIN_OK_DATE, (long)0, context);
    	Crypt.invalidatePrivteKey(context);
        Util.savePreference(Mobile.PREFERENCE_CERTIFICATE, null, context);    
        Mobile.setStatus(context, Mobile.STATUS_UNREGISTERED);
        Util.savePreference(Mobile.PREFERENCE_UID, "", context);    	
    }

    public static void blockUser(Context context){
        // The alert is shown first, then setStatus(STATUS_BLOCKED) drops the PIN and the error
        // count.
        Util.alertError(context, R.string.action_response_user_blocked_bad_pin);
    	Mobile.setStatus(context, Mobile.STATUS_BLOCKED);
    }

    public static boolean checkIfLogged(Context context) {
        long lastLogin = Util.getLongPreference(Mobile.PREFERENCE_PIN_OK_DATE, context);
        // loginTime is in seconds: 300 gives a window of 300000 ms after the last correct PIN. A
        // stored 0 means there is no active session.
        return lastLogin > 0 && (System.currentTimeMillis() - lastLogin) < Config.getInstance().loginTime * 1000.0;
    }

    public static void updateLanguage(Context context) {

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Applies the stored or device language to this context's resources. The Locale gets only
        // a language, with no country.
        conf.locale = new Locale(getLanguage(context).toLowerCase(Locale.getDefault()));
        res.updateConfiguration(conf, dm);

    }

    public static String getLanguage(Context context) {
        String language = Util.getStringPreference(Util.LANGUAGE_PREFERENCES, context);
        // A missing or empty preference falls back to the device's default language.
        if (language == null || language.equals("")) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    public static void setDefaultLanguage(Context context) {

        String language = Util.getStringPreference(Util.LANGUAGE_PREFERENCES, context);

        // Fills in Catalan only when nothing is stored, so a choice the user made is kept.
        if (language == null || language.equals("")) {
            setLanguage(context, Util.CATALAN_CODE);
        }
    }

    public static void setLanguage(Context context, String languageCode) {
        Util.savePreference(Util.LANGUAGE_PREFERENCES, languageCode, context);
    }

    public static void resetPinOkDate(Context context) {
        Util.savePreference(PREFERENCE_PIN_OK_DATE, 0, context);
    }


}
