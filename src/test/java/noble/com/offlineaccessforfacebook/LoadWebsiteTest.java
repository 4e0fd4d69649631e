/*
 * Robolectric tests that start the package's launcher activity, cast it to LoadWebsite, and drive
 * its WebView by calling the installed WebViewClient's callbacks directly through the
 * ShadowWebView. The @Before method builds a new activity for each test. Checks read the
 * activity's layout and button fields, the shadow's recorded URLs, reload counts and goBack
 * counts, and files written to external storage or the files directory. Scroll timing advances the
 * main looper's clock, while the back-key test uses real sleeps.
 */
package noble.com.offlineaccessforfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts LoadWebsite from its launcher intent and plays the WebView host's page callbacks. */
@RunWith(RobolectricTestRunner.class)
public class LoadWebsiteTest {
	private LoadWebsite a;
	private ShadowWebView web;

	@Before
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("noble.com.offlineaccessforfacebook");
		// The activity is resolved from the manifest's launcher entry rather than named directly,
		// so the cast on the next line fails if that entry is not LoadWebsite.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		a = (LoadWebsite) Robolectric.buildActivity(main, launch).setup().get();
		web = shadowOf(a.webView);
	}

	private void pageStarts(String url) {
		// Fires the client's page-start callback by hand with a null favicon, so each test chooses
		// exactly which URL the activity reacts to.
		web.getWebViewClient().onPageStarted(a.webView, url, null);
	}

	private void assertBars(int main, int loading) {
		assertEquals(main, a.MainLayout.getVisibility());
		assertEquals(loading, a.LoadingLayout.getVisibility());
	}

	@Test
	public void startShowsTheSiteWithTheMainBar() {
		assertEquals("https://www.facebook.com", web.getLastLoadedUrl());
		assertTrue(a.webView.getSettings().getJavaScriptEnabled());
		assertBars(View.VISIBLE, View.GONE);
	}

	@Test
	public void saveTimelineLoadsScrollsAndEndsInDone() {
		a.LoadButton.performClick();
		assertEquals(1, web.getReloadInvocations());
		pageStarts("https://www.facebook.com/me");
		assertBars(View.GONE, View.VISIBLE);
		assertEquals("STOP", a.Stop.getText().toString());
		assertEquals("Loading.", a.Loading.getText().toString());
		web.getWebViewClient().onPageFinished(a.webView, "https://www.facebook.com/me");
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:"));
		// 99 seconds after onPageFinished the button still reads STOP, and one more second turns
		// it to Done, so the scroll phase ends at the 100-second mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(99));
		assertEquals("STOP", a.Stop.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Done", a.Stop.getText().toString());
		assertEquals(View.GONE, LoadWebsite.progressBar.getVisibility());
	}

	@Test
	public void aLoginPageShowsNoLoadingBarUnlessItHasAnUnderscore() {
		a.LoadButton.performClick();
		// The URL is loaded as well as passed to the callback, so the view's current URL and the
		// callback argument agree.
		a.webView.loadUrl("https://m.example.org/login.php");
		pageStarts("https://m.example.org/login.php");
		assertBars(View.VISIBLE, View.GONE);
		// This path also contains "login", but its underscore makes the loading bar show.
		a.webView.loadUrl("https://m.example.org/login_attempt");
		pageStarts("https://m.example.org/login_attempt");
		assertBars(View.GONE, View.VISIBLE);
	}

	@Test
	public void stopSavesTheArchiveFolderAndReloadsTheSite() {
		a.LoadButton.performClick();
		a.webView.loadUrl("https://www.facebook.com/me");
		pageStarts("https://www.facebook.com/me");
		a.Stop.performClick();
		assertBars(View.VISIBLE, View.GONE);
		// Stopping creates the OfflineFacebook folder, keeps a MyWebClient installed and reloads
		// the start page.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "OfflineFacebook").isDirectory());
		assertTrue(web.getWebViewClient() instanceof LoadWebsite.MyWebClient);
		assertEquals("https://www.facebook.com", web.getLastLoadedUrl());
	}

	@Test
	public void viewTimelineOpensTheArchiveAndBringsTheMainBarBack() {
		a.LoadButton.performClick();
		pageStarts("https://www.facebook.com/me");
		a.ViewButton.performClick();
		String url = web.getLastLoadedUrl();
		// The archive always opens from one fixed .mht file name inside the OfflineFacebook
		// folder.
		assertEquals("file://" + Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/OfflineFacebook/951235789.mht", url);
		pageStarts(url);
		assertBars(View.VISIBLE, View.GONE);
	}

	@Test
	public void helpShowsUntilGotIt() {
		a.HelpButton.performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals("How To Use:", shadowOf(help).getTitle().toString());
		help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Running the looper lets the dismissal queued by the button click take effect before
		// isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isShowing());
	}

	private void back() throws InterruptedException {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// These are real sleeps rather than looper idling, so presses are spaced in wall-clock
		// time.
		Thread.sleep(200);
	}

	@Test
	public void thirdBackWithinTwoSecondsCloses() throws Exception {
		// Trace: two presses, a 2.5-second gap, then two more give four goBack calls without
		// finishing. The fifth press is the third within two seconds, so it closes the activity.
		web.setCanGoBack(true);
		back();
		back();
		Thread.sleep(2500);
		back();
		back();
		assertFalse(a.isFinishing());
		assertEquals(4, web.getGoBackInvocations());
		back();
		assertTrue(a.isFinishing());
	}

	@Test
	public void timelineLoadLogsPageStartsAndResources() throws Exception {
		a.LoadButton.performClick();
		pageStarts("https://www.facebook.com/me");
		web.getWebViewClient().onLoadResource(a.webView, "https://www.facebook.com/a.jpg");
		// Reads the log from the app's files directory. Each entry follows a ": " separator and
		// ends in a newline.
		String log = new String(Files.readAllBytes(new File(a.getFilesDir(), "Activity.log").toPath()));
		assertTrue(log.contains(": onPageStarted() called: url = https://www.facebook.com/me\n"));
		assertTrue(log.contains(": onLoadResource() called: url = https://www.facebook.com/a.jpg\n"));
	}
}
