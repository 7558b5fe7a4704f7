package com.ralvetec.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.ralvetec.fakecall.common.NewsActivity;
import com.ralvetec.fakecall.pro.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * What the main screen hosts besides its form: the news check, the update check and the terms
 * and rate panels. The feed and the version file are served on this machine: the test hosts
 * file (see pom.xml) points the app's own hosts at this server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenPanelsTest {

	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Blog</title>"
			+ "<link>http://blog.sample-vendor.example/</link><description>News</description>"
			+ "<item><title>First</title><link>http://blog.sample-vendor.example/1</link><description>One</description></item>"
			+ "<item><title>Second</title><link>http://blog.sample-vendor.example/2</link><description>Two</description></item>"
			+ "<item><title>Third</title><link>http://blog.sample-vendor.example/3</link><description>Three</description></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, String> served = new ConcurrentHashMap<>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			String body = served.get(path);
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		served.put("/rss", FEED);
		served.put("/versions/fcm/fcm_pro_version.txt", "1\n");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	private int hitsOf(String path) {
		AtomicInteger count = hits.get(path);
		return count == null ? 0 : count.get();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void newFeedNotifiesOnceAndNewsShowsItsTitles() throws Exception {
		FakeCallTest.launch();
		waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_title, app.getString(R.string.app_name_pro)),
				shadowOf(notification).getContentTitle().toString());
		assertEquals(NewsActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		String page = shadowOf((WebView) news.findViewById(R.id.news_webview)).getLastLoadData().data;
		assertTrue(page, page.contains("<a href='http://blog.sample-vendor.example/1'>First</a>"));
		assertTrue(page, page.contains("<a href='http://blog.sample-vendor.example/2'>Second</a>"));
		assertTrue(page, page.contains("<a href='http://blog.sample-vendor.example/3'>Third</a>"));

		notifications().cancelAll();
		FakeCallTest.launch();
		waitFor(() -> hitsOf("/rss") == 2);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void newerVersionShowsTheUpdatePanelAndAnEqualOrEmptyOneDoesNot() throws Exception {
		String[] notNewer = { "", "1\n" };
		for (int i = 0; i < notNewer.length; i++) {
			int hit = i + 1;
			served.put("/versions/fcm/fcm_pro_version.txt", notNewer[i]);
			FakeCall launched = FakeCallTest.launch();
			waitFor(() -> hitsOf("/versions/fcm/fcm_pro_version.txt") == hit);
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			assertEquals(View.GONE, launched.findViewById(R.id.ralvetec_update).getVisibility());
		}

		served.put("/versions/fcm/fcm_pro_version.txt", "2\n");
		FakeCall newer = FakeCallTest.launch();
		View panel = newer.findViewById(R.id.ralvetec_update);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	private static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void termsShowUntilAgreedAndDeclineClosesTheApp() {
		FakeCall first = FakeCallTest.launch();
		View terms = first.findViewById(R.id.ralvetec_tos);
		assertEquals(View.VISIBLE, terms.getVisibility());
		button(terms, app.getString(R.string.DeclinedBtnText)).performClick();
		assertTrue(first.isFinishing());

		FakeCall second = FakeCallTest.launch();
		terms = second.findViewById(R.id.ralvetec_tos);
		assertEquals(View.VISIBLE, terms.getVisibility());
		button(terms, app.getString(R.string.AgreeBtnText)).performClick();
		assertEquals(View.GONE, terms.getVisibility());
		assertEquals(View.GONE, FakeCallTest.launch().findViewById(R.id.ralvetec_tos).getVisibility());
	}

	private View rateOnTenthStart() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ralvetec_app_used_times", 8).commit();
		assertEquals(View.GONE, FakeCallTest.launch().findViewById(R.id.ralvetec_rate).getVisibility());
		View rate = FakeCallTest.launch().findViewById(R.id.ralvetec_rate);
		assertEquals(View.VISIBLE, rate.getVisibility());
		return rate;
	}

	@Test
	public void ratePanelShowsOnTheTenthStartAndItsButtonsHideIt() {
		for (int start = 1; start < 9; start++) {
			assertEquals(View.GONE, FakeCallTest.launch().findViewById(R.id.ralvetec_rate).getVisibility());
		}
		String[] buttons = { app.getString(R.string.rateBtnText, app.getString(R.string.app_name_pro)),
				app.getString(R.string.noBtnText), app.getString(R.string.laterBtnText) };
		for (String text : buttons) {
			View rate = rateOnTenthStart();
			button(rate, text).performClick();
			assertEquals(text, View.GONE, rate.getVisibility());
		}
	}
}
