/*
 * Wraps RestTask for this app's server calls. Each request starts with version, language and
 * random parameters, shows a wait dialog the user cannot cancel while it runs, and raises an alert
 * when no data comes back. The context for the dialog and the alert comes from the constructor,
 * either passed in or taken from the listener when the listener is itself a Context.
 * setExternalUrl makes createURL use the request file as a complete URL instead of the action
 * path.
 */
package es.valridor.idbcn.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import cat.bcn.idbcn.R;

import es.valridor.android.network.RestTask;
import es.valridor.android.network.RestTaskListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class RTidbcn extends RestTask {

    private Context context = null;
    private ProgressDialog pd = null;
    private boolean waitingMode = true;    
    private boolean externalUrl = false;    
    private Random rnd = new Random();

    /**
     * The context comes from the listener. An Activity or any other Context is used as is, and
     * anything else leaves it null, which disables the wait dialog and the connection error alert.
     */
    public RTidbcn(RestTaskListener taskListener) {
    	super(taskListener);
    	Context context = null;
    	if (taskListener instanceof Activity) {
    		context = (Activity)taskListener;
    	} else {
    		if (taskListener instanceof Context) {
    			context = (Context)taskListener;
    		} 
    	}
    	init(context);
    }

    public RTidbcn(RestTaskListener taskListener, Context context) {
        super(taskListener);
        init(context);
    }

    private void init(Context context) {
    	this.context = context;
    	// init runs inside the constructors, before setExternalUrl can be called, so externalUrl
    	// is still false here.
    	if (!isExternalUrl()) {
	        addParameter("v",  "20150729");
	        String lang = "ca";
	        try {
	        	// Any exception while reading the language keeps Catalan.
	        	lang = Mobile.getLanguage(this.context);
	        } catch (Exception e) {
	        	// No fer res
	        }
	        addParameter("lang",  lang);
	        // Random key/value pair added to every request
	        String key = Long.toString(rnd.nextLong(), 24);
	        String value = Long.toString(rnd.nextLong(), 24);
	        addParameter(key,  value);
	    	if (Config.DSV) addParameter("dsv", "true");
    	}
    }

    public void addMobile(Context context) {
        addParameter("mobile", Mobile.getMobile(context));
    }

	public void addStatus(Context context) {
		addParameter("status", Mobile.getStatus(context));
	}

    public void setWaitingMode(boolean bool) {
        this.waitingMode = bool;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and not cancelable. If it fails to show, the error is
        // swallowed and pd stays null.
        if (waitingMode && context != null) {
            try {
                pd = ProgressDialog.show(context, "", context.getString(R.string.wait_please), true, false);
            } catch (Throwable e) {
            	pd = null;
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject data) {
        // The alert is raised before the listener runs, and the dialog is closed only after the
        // listener has handled the data.
        if (data == null && context != null) {
        	Util.alertError(context,
                    R.string.server_connect_error);
        }
        super.onPostExecute(data);
        if (pd != null && pd.isShowing()) {
            try {
                pd.cancel();
            } catch (Exception ignored) {
            }
            pd = null;
        }
    }

	public boolean isExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(boolean externalUrl) {
		this.externalUrl = externalUrl;
	}
	
	@Override
	protected URL createURL(String action) throws MalformedURLException {
		// With an external URL the action is ignored, so getFile() must hold the full address.
		return isExternalUrl() ? new URL(getFile()) : super.createURL(action);
	}
}
