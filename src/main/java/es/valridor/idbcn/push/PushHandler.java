/*
 * Routes incoming push messages by the device's stored status. Registered or accredited devices
 * play a sound and open the PIN entry screen with the push data. Blocked devices get an error
 * alert, and any other status is ignored. Registration only stores the push token through Mobile.
 */
package es.valridor.idbcn.push;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

public class PushHandler {
	public static void handleMessage(Context ctx, Bundle extras) {
		// getStatus is read again for each comparison; a status other than the three listed does
		// nothing.
		if (Mobile.getStatus(ctx) == Mobile.STATUS_REGISTERED ||
			Mobile.getStatus(ctx) == Mobile.STATUS_ACCREDITED) {

			handleIdentify(ctx, extras);
		}
		else if (Mobile.getStatus(ctx) == Mobile.STATUS_BLOCKED) {
			Util.alertError(ctx, R.string.push_user_not_acredited);
		}
	}
	
	private static void handleIdentify(Context ctx, Bundle extras) {
		// Creem la notificació
		if (extras != null) {
			// Logged before the mobile check, so pushes meant for another number are counted too.
			FlurryAgent.logEvent("push");
		    String description = extras.getString("description");
		    String token = extras.getString("token");
		    String callback = extras.getString("callback");
		    String mobile = extras.getString("mobile");
		    String alert = extras.getString("alert");
		    String urlIcon = extras.getString("urlIcon");
		    
		    // A push addressed to a mobile number other than the one stored locally is dropped
		    // without any feedback.
		    if (mobile.equals(Mobile.getMobile(ctx))) {
				// Generate notification
			    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);        
			    Ringtone r = RingtoneManager.getRingtone(ctx, uri);
			    // Plays the default notification sound directly; no system notification is posted.
			    r.play();

				// Tenim la descripció i tota la resta de dades, anem a la pantalla per introduir el PIN
			    Intent intent = new Intent(ctx, CancellablePinEntryActivity.class);
			    //Indiquem que s'obri en un nou task
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    //Passem les dades necessàries per acabar la invocació del servei quan l'usuari escrigui el PIN
			    intent.putExtra("description", description);
			    intent.putExtra("token", token);
			    intent.putExtra("urlIcon", urlIcon);
			    intent.putExtra("callback", callback);
			    intent.putExtra("alert", alert);
			    // Opens the PIN screen in identify mode, and the push markers tell it where the
			    // request came from.
			    intent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_IDENTIFY);
				intent.putExtra("PROCEDENCE", "FROM_PUSH");
				intent.putExtra("pinAction", "push_authentication");
			    ctx.startActivity(intent);
		    }
		}		
	}
	
	public static void handleRegistration(final Context ctx, String token) {
		// Only stores the token locally; no server call is made here.
		Mobile.setPushId(ctx, token);
	}

}
