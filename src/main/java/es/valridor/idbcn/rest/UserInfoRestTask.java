/*
 * Requests the current user's info from the server's /user/info endpoint and reports a result code
 * and a parsed User to a listener. Every public overload goes through one private execute, which
 * sets caid to null and showAlerts to true when they are not given. That method builds an RTidbcn
 * request whose listener reads the JSON reply, may show error alerts, clears local data on code
 * 20, and then calls the caller's listener if one was given.
 */
package es.valridor.idbcn.rest;

import android.content.Context;
import android.provider.Settings;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.User;
import es.valridor.idbcn.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRestTask {

    public static void execute(final Context context, final UserInfoRestListener listener, boolean showWait) {
        execute(context, listener, showWait, true);
    }

    public static void execute(final Context context, final UserInfoRestListener listener, boolean showWait, boolean showAlerts) {
        execute(context, null, listener, showWait, showAlerts);
    }

    public static void executeWithCaid(final Context context, String caid, final UserInfoRestListener listener, boolean showWait) {
        execute(context, caid, listener, showWait, true);
    }

    public static void executeWithCaid(final Context context, String caid, final UserInfoRestListener listener, boolean showWait, boolean showAlerts) {
        execute(context, caid, listener, showWait, showAlerts);
    }

    /**
     * When showWait is false, RTidbcn gets a null context instead of the caller's.
     */
    private static void execute(final Context context, String caid, final UserInfoRestListener listener, boolean showWait, final boolean showAlerts) {
        RTidbcn bt =
                new RTidbcn(
                        new DefaultRestTaskListener() {
                            @Override
                            public void onPostExecute(int result, JSONObject json) {
                                // -1 when there was no response from the server
                                int error = -1;
                                User u = null;

                                try {
                                    if (null != json) {
                                        // With a reply present, the server result code becomes the
                                        // error: 0 means success, and any other value is a server
                                        // error code.
                                        error = result;

                                        if (error == 0) {
                                            JSONObject response = json.getJSONObject("response");
                                            // If there is no response object, a JSONException is
                                            // thrown while error is already 0, so the listener
                                            // gets result 0 with a null user.
                                            u = User.load(response);
                                        } else {
                                            // Code 20 clears the local data, with or without alerts
                                            if (error == 20) Mobile.clearAll(context);
                                            if (showAlerts) {
                                                // The server's cause text is used for codes that are
                                                // not mapped below; if cause is missing, the
                                                // JSONException shows the bad-response alert
                                                // instead, after any code 20 clear.
                                                String text = json.getString("cause"); //Default

                                                // Codes 101 to 104 replace the server text with
                                                // localized strings; for example, result 102 shows
                                                // info_102 whatever cause says.
                                                switch (error) {
                                                    case 101:
                                                        text = context.getString(R.string.info_101);
                                                        break;
                                                    case 102:
                                                        text = context.getString(R.string.info_102);
                                                        break;
                                                    case 103:
                                                        text = context.getString(R.string.info_103);
                                                        break;
                                                    case 104:
                                                        text = context.getString(R.string.info_104);
                                                        break;
                                                    // Code 20 reuses the 104 text
                                                    case 20: {
                                                        text = context.getString(R.string.info_104);
                                                        break;
                                                    }
                                                }
                                                Util.alertError(context, text);
                                            }
                                        }
                                    } else {
                                        // A null JSON means there was no server reply, so error
                                        // stays -1.
                                        if (showAlerts) {
                                            Util.alertError(context, R.string.server_connect_error);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A parse failure only triggers an alert; error keeps the
                                    // value it had when the exception was thrown.
                                    if (showAlerts) {
                                        Util.alertError(context, R.string.server_bad_response);
                                    }
                                }

                                // Reached on every path, including parse failures, with u still
                                // null unless User.load succeeded.
                                if (listener != null) {
                                    listener.onUserInfoResponse(error, u);
                                }
                            }

                        },
                        showWait ? context : null);

        // The device's ANDROID_ID is sent with the stored mobile number to identify this device to
        // the server.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        bt.addParameter("phoneid", android_id);
        // caid is null when the call comes through the overloads that do not take it.
        bt.addParameter("caid", caid);
        bt.addParameter("mobile", Mobile.getMobile(context));

        bt.execute("/user/info");
    }

}
