package com.ralvetec.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The store's library server can't be reached here, so the store screen shows its
 * initialization error. The test hosts file sends the server's host to this machine, where
 * nothing answers unless a test serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class MobirooActivityTest {

	/**
	 * Waits for the content view's first child to be a LinearLayout with four children, checking
	 * every 50 ms for at most 20 s. Each pass sleeps in real time and then drains the main looper,
	 * so wall-clock time passes between looper drains. Then it checks that the first child reads
	 * "Initialization Error".
	 */
	private static ViewGroup errorScreen(MobirooActivity activity) throws InterruptedException {
		ViewGroup content = activity.findViewById(android.R.id.content);
		long deadline = System.currentTimeMillis() + 20000;
		while (!(content.getChildAt(0) instanceof LinearLayout
				&& ((ViewGroup) content.getChildAt(0)).getChildCount() == 4)
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The loop ends either when the layout matches or when the deadline passes; after a
		// timeout, the child-count assertion below fails the test.
		ViewGroup error = (ViewGroup) content.getChildAt(0);
		assertEquals(4, error.getChildCount());
		assertEquals("Initialization Error", ((TextView) error.getChildAt(0)).getText().toString());
		return error;
	}

	@Test
	public void unreachableLibraryServerShowsTheInitializationError() throws Exception {
		// setup() takes the activity through create, start and resume before the polling begins.
		ViewGroup error = errorScreen(Robolectric.buildActivity(MobirooActivity.class).setup().get());
		assertTrue(((TextView) error.getChildAt(1)).getText().toString().startsWith("Could not connect"));
	}

	/** The server answers over TLS with a certificate for its host that only this test trusts. */
	@Test
	public void anAnswerThatIsNoLibraryKeepsTheStoredOne() throws Exception {
		// The file is filled with known bytes so the last assertion can tell whether the activity
		// overwrote it.
		File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MobirooLibraries.apk");
		Files.write(lib.toPath(), "stored library".getBytes(StandardCharsets.UTF_8));

		// The one PKCS12 resource supplies both the server's key and, through the trust factory
		// below, the only certificate the client side accepts.
		char[] password = "testpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/library-server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

		// A backlog of 0 lets the system choose the queue length.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Every path answers 200 with a short HTML body: a successful HTTP exchange whose content
		// is not a library.
		server.createContext("/", exchange -> {
			byte[] page = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
			// Giving the exact body length makes the server send a fixed-length response rather
			// than a chunked one.
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		// The default HTTPS socket factory is shared by the whole JVM, so it is saved here and
		// restored in finally; otherwise later tests would inherit this test's trust.
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			ViewGroup error = errorScreen(Robolectric.buildActivity(MobirooActivity.class).setup().get());
			assertTrue(((TextView) error.getChildAt(1)).getText().toString().startsWith("Could not connect"));
			// The stored library must still hold exactly the bytes written at the start.
			assertEquals("stored library", new String(Files.readAllBytes(lib.toPath()), StandardCharsets.UTF_8));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			// A stop delay of 0 closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}
