/*
 * Checks a typed SMS code against the value stored under the "token" preference and allows three
 * tries. On a match it saves the full phone number from the "phone" extra and starts the activity
 * whose class name arrives in the "nextActivity" extra, in recover mode. After the third miss it
 * shows an error and closes. remainingAttempts is the only state kept between clicks, and both
 * onResume and the click handler show it through setAttemptsText.
 */
package es.valridor.idbcn.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.idbcn.ui.CaidEntryActivity;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

public class CheckVerificationActivity extends Activity {

	/**
	 * Counts down once per wrong code: 3 before any try, and reaching 0 ends the screen.
	 */
	private int remainingAttempts = 3;
	private Context context;
	private EditText code;
	private TextView attempts;
	private TextView explain;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both calls come before the layout is inflated, and Android requires requestWindowFeature
		// to run before setContentView, so this order has to stay.
		Mobile.updateLanguage(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_verification);
		context = this;
		remainingAttempts = 3;
		code = (EditText)findViewById(R.id.activity_check_verification_code);
		Button sendBtn = (Button)findViewById(R.id.activity_check_verification_send_code_btn);
		attempts = (TextView)findViewById(R.id.activity_check_verification_explain_attempts);
		explain = (TextView)findViewById(R.id.activity_check_verification_explain);
		// The explanation text is formatted with the phone number passed in by the previous
		// screen.
		explain.setText(context.getString(R.string.activity_check_verification_explain, getIntent().getStringExtra("phone")));

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads the code that VerifyPhoneActivity saved under the same "token" key before
				// it moved to this screen.
				String token = Util.getStringPreference("token", context);

				if(checKSMSCode(token)) {
					FlurryAgent.logEvent("phone_verificated");
					Bundle bundle = getIntent().getExtras();
					if (bundle != null) {
						String completePhoneNumber = bundle.getString("phone");
						Mobile.setMobile(getApplicationContext(), completePhoneNumber);

						Class<?> nextClass;

						try {
							// The target screen is given as a class-name string. If it can't be
							// loaded, the stack trace is printed and the finish() below still
							// closes this screen without opening anything.
							nextClass = Class.forName(getIntent().getExtras().getString("nextActivity"));
							Intent myIntent = new Intent(CheckVerificationActivity.this, nextClass);
							myIntent.putExtra("caidEntryMode", CaidEntryActivity.RECOVER);
							startActivity(myIntent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}


					finish();
				}else {
					code.setText("");
					// Trace: a miss takes 3 to 2 and shows the two-left message, then 2 to 1 and
					// shows the one-left message. A miss at 1 reaches 0, shows the failure alert
					// and closes.
					--remainingAttempts;

					if(remainingAttempts<1) {
						Util.alertError(getApplicationContext(), getResources().getString(R.string.activity_check_verification_ko));
						finish();
					}else {
						if(remainingAttempts==2) {
							Util.alertWithTitle(getApplicationContext(), R.string.activity_check_verification_code_error_title, R.string.activity_check_verification_code_error_message_two);
						}else if(remainingAttempts==1) {
							Util.alertWithTitle(getApplicationContext(), R.string.activity_check_verification_code_error_title, R.string.activity_check_verification_code_error_message_one);
						}
						setAttemptsText(remainingAttempts);

					}
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// VerifyPhoneActivity adds this extra only on its direct path, not after the SMS request.
		// Without it, the attempts label keeps its layout text.
		String token = getIntent().getExtras().getString("token");

		if(token!=null) {
			setAttemptsText(remainingAttempts);
			attempts.setText(attempts.getText()+"("+token+")");
		}
	}

	private boolean checKSMSCode(String token) {
		boolean ok = false;

		// The strings must match exactly. equals(null) is false, so if no token was stored, every
		// attempt fails.
		if(code.getText().toString().equals(token)) {
			ok = true;
		}

		return ok;
	}


	private void setAttemptsText(int remainAttempts) {

		// Values outside 1 to 3 leave the label unchanged.
		if(remainAttempts== 3) {
			attempts.setText(getApplicationContext().getResources().getString(R.string.activity_pin_entry_attempts_3));
		}

		if(remainAttempts== 2) {
			attempts.setText(getApplicationContext().getResources().getString(R.string.activity_pin_entry_attempts_2));

		}else if(remainAttempts== 1) {
			attempts.setText(getApplicationContext().getResources().getString(R.string.activity_pin_entry_attempts_1));

		}
	}

}
