/*
 * Checks that a request to a server that never answers calls back with -1 and null JSON and shows
 * the connection-error alert. The check is done once through RTidbcn and once through
 * UserInfoRestTask, and the final assertion shows no further alert was started.
 */
package es.valridor.idbcn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.Harness;
import es.valridor.idbcn.rest.UserInfoRestTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

	@Test
	public void noAnswerAlertsAConnectionErrorAndGivesMinusOne() throws Exception {
		Harness.startServer().stop(); // the app now points at an address where nothing answers
		Application context = RuntimeEnvironment.getApplication();
		Mobile.setMobile(context, "+34 600000000");
		// Written by the callbacks; a null answer[0] means no callback has run yet.
		Object[] answer = new Object[2];
		RTidbcn request = new RTidbcn(new DefaultRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject json) {
				answer[0] = result;
				answer[1] = json;
			}
		}, context);
		request.execute("/init");
		Harness.await(() -> answer[0] != null);
		assertEquals(-1, answer[0]);
		assertNull(answer[1]);
		assertEquals(context.getString(R.string.server_connect_error), shadowOf(context).getNextStartedActivity().getStringExtra("body"));

		answer[0] = null;
		// Preset to a non-null value, so the null check below shows the callback itself passed
		// null.
		answer[1] = "no user";
		UserInfoRestTask.execute(context, (result, user) -> {
			answer[0] = result;
			answer[1] = user;
		}, false); // no wait dialog: RTidbcn has no context, UserInfoRestTask alerts alone
		Harness.await(() -> answer[0] != null);
		assertEquals(-1, answer[0]);
		assertNull(answer[1]);
		assertEquals(context.getString(R.string.server_connect_error), shadowOf(context).getNextStartedActivity().getStringExtra("body"));
		// No third alert: each failure alerts exactly once.
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
