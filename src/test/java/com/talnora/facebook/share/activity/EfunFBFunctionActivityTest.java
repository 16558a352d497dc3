package com.talnora.facebook.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.talnora.stubs.GraphApiStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// Conscrypt as a provider breaks the JDK's own TLS, which talks to the Graph stand-in.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EfunFBFunctionActivityTest {

	private static GraphApiStub graph;

	private Activity host;

	@BeforeClass
	public static void startGraph() throws Exception {
		graph = new GraphApiStub();
	}

	@AfterClass
	public static void stopGraph() {
		graph.stop();
	}

	@Before
	public void setUp() {
		// Session keeps its active session and token cache across tests.
		Session left = Session.getActiveSession();
		if (left != null) {
			left.closeAndClearTokenInformation();
			shadowOf(Looper.getMainLooper()).idle();
		}
		Session.setActiveSession(null);
		Settings.setFacebookDomain(graph.domain());
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Session openSession(String... permissions) {
		return Session.openActiveSessionWithAccessToken(host, AccessToken.createFromExistingAccessToken(
				"test-token", null, null, AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
	}

	/** Starts the screen from the Intent that EfunFacebookCommonUtil started on the host. */
	private ActivityController<EfunFBFunctionActivity> startScreen(int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(EfunFBFunctionActivity.class, started.intent).setup();
	}

	private static WebView latestDialogWebView() {
		return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Gives the dialog's page the redirect that Facebook's page sends. */
	private static void redirect(WebView webView, String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loadedUrl(WebView webView) throws Exception {
		return URLDecoder.decode(shadowOf(webView).getLastLoadedUrl(), "UTF-8");
	}

	private static void idleUntilFinished(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(activity.isFinishing());
	}

	private File photo() throws Exception {
		File file = new File(host.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3});
		}
		return file;
	}

	@Test
	public void inviteSucceedsOnlyWithRequestId() throws Exception {
		openSession();
		EfunFacebookCommonUtil.efunCommonInvite(host, "Come play with me");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_INVITE_FLAG).get();
		WebView webView = latestDialogWebView();
		assertTrue(loadedUrl(webView).contains("/dialog/apprequests"));
		assertTrue(loadedUrl(webView).contains("message=Come play with me"));
		redirect(webView, "fbconnect://success?request=1234&to%5B0%5D=42");
		assertEquals(EfunFBFunctionActivity.EXTRA_SUCCESS, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		EfunFacebookCommonUtil.efunCommonInvite(host, "Come play with me");
		EfunFBFunctionActivity cancelled = startScreen(EfunFBFunctionActivity.EXTRA_INVITE_FLAG).get();
		redirect(latestDialogWebView(), "fbconnect://cancel");
		assertEquals(EfunFBFunctionActivity.EXTRA_FAIL, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());

		EfunFacebookCommonUtil.efunCommonInvite(host, "Come play with me");
		EfunFBFunctionActivity noRequest = startScreen(EfunFBFunctionActivity.EXTRA_INVITE_FLAG).get();
		redirect(latestDialogWebView(), "fbconnect://success");
		assertEquals(EfunFBFunctionActivity.EXTRA_FAIL, shadowOf(noRequest).getResultCode());
	}

	@Test
	public void shareLinkShowsFeedDialogAndClearsSessionOnDestroy() throws Exception {
		Session session = openSession();
		EfunFacebookCommonUtil.efunFacebookShare(host, "https://example.com/game", "https://example.com/p.png",
				"Game", "Caption", "Description");
		ActivityController<EfunFBFunctionActivity> controller = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_DIALOG_FLAG);
		WebView webView = latestDialogWebView();
		String url = loadedUrl(webView);
		assertTrue(url.contains("/dialog/feed"));
		for (String field : new String[] {"link=https://example.com/game", "picture=https://example.com/p.png",
				"name=Game", "caption=Caption", "description=Description"}) {
			assertTrue(field, url.contains(field));
		}
		redirect(webView, "fbconnect://success?post_id=1_2");
		assertEquals(EfunFBFunctionActivity.EXTRA_SUCCESS, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());

		controller.destroy();
		assertTrue(session.isClosed());
		assertNull(Session.openActiveSessionFromCache(host));
	}

	@Test
	public void cancelledShareLinkFailsAndKeepsSessionWhenNoCleanIsAsked() {
		Session session = openSession();
		EfunFacebookCommonUtil.efunFacebookShare(host, "https://example.com/game", null, "Game", null, null, false);
		ActivityController<EfunFBFunctionActivity> controller = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_DIALOG_FLAG);
		redirect(latestDialogWebView(), "fbconnect://cancel");
		assertEquals(EfunFBFunctionActivity.EXTRA_FAIL, shadowOf(controller.get()).getResultCode());
		controller.destroy();
		assertTrue(session.isOpened());
		assertEquals("test-token", session.getAccessToken());
	}

	@Test
	public void sharePhotoPostsFileAndMessage() throws Exception {
		openSession("publish_actions");
		EfunFacebookCommonUtil.efunFacebookShareWithLocalPicture(host, photo().getPath(), "My best score");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG).get();
		idleUntilFinished(activity);
		assertEquals(EfunFBFunctionActivity.EXTRA_SUCCESS, shadowOf(activity).getResultCode());
		assertTrue(Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3}, graph.lastSource));
		assertEquals("My best score", graph.lastMessage);
	}

	@Test
	public void sharePhotoAsksOnceForPublishRightsThenPostsAfterRefusal() throws Exception {
		graph.lastMessage = null;
		openSession();
		EfunFacebookCommonUtil.efunFacebookShareWithLocalPicture(host, photo().getPath(), "After refusal");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG).get();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		idleUntilFinished(activity);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(EfunFBFunctionActivity.EXTRA_SUCCESS, shadowOf(activity).getResultCode());
		assertEquals("After refusal", graph.lastMessage);
	}

	@Test
	public void sharePhotoFailsWhenGraphRefusesUpload() throws Exception {
		openSession("publish_actions");
		File empty = new File(host.getCacheDir(), "empty.png");
		assertTrue(empty.createNewFile());
		EfunFacebookCommonUtil.efunFacebookShareWithLocalPicture(host, empty.getPath(), "Empty");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG).get();
		idleUntilFinished(activity);
		assertEquals(EfunFBFunctionActivity.EXTRA_FAIL, shadowOf(activity).getResultCode());
	}

	@Test
	public void sharePhotoOfMissingFileClosesWithNoResult() {
		openSession("publish_actions");
		EfunFacebookCommonUtil.efunFacebookShareWithLocalPicture(host, new File(host.getCacheDir(), "none.png").getPath(), "x");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_SHARE_PHOTO_FLAG).get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void signInStartsLoginAndCancelledLoginClosesScreen() {
		EfunFacebookCommonUtil.efunCommonInvite(host, "Come play with me");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_INVITE_FLAG).get();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void backKeyClosesScreen() {
		EfunFacebookCommonUtil.efunCommonInvite(host, "Come play with me");
		EfunFBFunctionActivity activity = startScreen(EfunFBFunctionActivity.EXTRA_INVITE_FLAG).get();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}
}
