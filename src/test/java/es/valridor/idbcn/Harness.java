package es.valridor.idbcn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import es.valridor.idbcn.util.Config;

import java.util.function.BooleanSupplier;

import server.IdServer;

/**
 * Test helpers: the server stand-in the app is pointed at, and waiting for the app's requests.
 */
public final class Harness {

	private Harness() {
	}

	/** Starts a fresh stand-in on a free port and points the app at it, as a test device would be. */
	public static IdServer startServer() throws Exception {
		IdServer server = IdServer.start(0);
		Config.getInstance().urlRootPath = server.url();
		return server;
	}

	/** Runs the main looper until the condition holds; the app's requests run on real threads. */
	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
