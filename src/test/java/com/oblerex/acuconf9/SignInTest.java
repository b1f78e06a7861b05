/*
 * Tests the way from the cover screen to the home portal against a local conference server. It
 * covers typing an address, the saved-server shortcut, the WebView client's page, error and SSL
 * handling, the settings and about screens opened from the home menu, permission requests, and two
 * Tools helpers. Activities are built with Robolectric, and the next activity is read from the
 * started-activity record, not launched. Saved state lives in the "acuconf9" preferences, which
 * the tests read directly to see what each step stored or cleared.
 */
package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.oblerex.acuconf9.stubs.ConferenceServer;
import com.oblerex.acuconf9.util.Tools;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Signing in to a server, the portal screen, settings and about.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Started before and stopped after every test; the helpers build addresses and links from it.
	 */
	private ConferenceServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = AppFlow.Start();
	}

	@After
	public void tearDown() {
		m_server.Stop();
	}

	private SharedPreferences Prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("acuconf9", Context.MODE_PRIVATE);
	}

	/**
	 * Grants the permissions before the cover is built, then types the address and clicks the
	 * child of am_layout showing the go text.
	 */
	private CoverActivity Go(String address) throws InterruptedException {
		AppFlow.GrantAll();
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		((EditText) cover.findViewById(R.id.server_edit)).setText(address);
		AppFlow.Click(cover.findViewById(R.id.am_layout), cover.getString(R.string.go));
		return cover;
	}

	@Test
	public void goChecksTheServerSavesItAndOpensHome() throws Exception {
		// The address is padded with spaces, yet the saved server equals the bare address, so the
		// input is trimmed; this server leaves SSL false.
		CoverActivity cover = Go(" " + m_server.GetAddress() + " ");
		AppFlow.Await("the home screen", () -> shadowOf(cover).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
		assertEquals(m_server.GetAddress(), Prefs().getString("server", null));
		assertFalse(Prefs().getBoolean("SSL", true));
	}

	@Test
	public void goRefusesAnEmptyAddressAndOneWhereNoServerAnswers() throws Exception {
		// An address of only spaces is refused at once with the error_server text.
		CoverActivity cover = Go("   ");
		assertEquals(cover.getString(R.string.error_server), AppFlow.Text(cover, R.id.error_text));

		// A server started and stopped again leaves an address where nothing answers; the check
		// then shows wrong_server, starts nothing and saves no server.
		ConferenceServer dead = new ConferenceServer(0);
		String address = dead.GetAddress();
		dead.Start();
		dead.Stop();
		CoverActivity second = Go(address);
		String wrong = cover.getString(R.string.wrong_server);
		AppFlow.Await("the check to fail", () -> AppFlow.Text(second, R.id.error_text).equals(wrong));
		assertNull(shadowOf(second).getNextStartedActivity());
		assertFalse(Prefs().contains("server"));
	}

	@Test
	public void md5HashesEveryByteAndAMalformedImageAddressGivesNull() {
		// A non-ASCII character makes the text longer in bytes than in characters, which the
		// expected digest depends on.
		assertEquals("fb44af73417cf03c023d098e7f07c114", Tools.md5("Zo\u00eb"));
		assertNull(Tools.returnBitMap("no address"));
	}

	@Test
	public void aSavedServerForwardsStraightToHome() {
		// With a server already saved, building the cover forwards to home at once.
		AppFlow.SaveServer(m_server);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), shadowOf(cover).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeLoadsThePortalRefreshesAndGoesBack() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		// The portal page loads over http from the saved address with exactly this query.
		assertEquals("http://" + m_server.GetAddress() + "/meeting/index.php?IsFast=1&IsEXE=1", shadowOf(web).getLastLoadedUrl());
		// The busy dialog shows while the page loads and closes on onPageFinished.
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(busy.isShowing());

		// Refresh reloads once; Back with history goes back in the WebView instead of leaving
		// home.
		AppFlow.Click(home.findViewById(R.id.topbar), home.getString(R.string.refresh));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).setCanGoBack(true);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void aLoadErrorOffersRefreshAndLogout() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = "http://" + m_server.GetAddress() + "/meeting/index.php?IsFast=1&IsEXE=1";
		Dialog busy = ShadowDialog.getLatestDialog();
		// An error for a resource that is not the main frame leaves the busy dialog as the latest
		// and keeps the page URL.
		client.onReceivedError(web, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url + "/logo.png"); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		}, new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
			public CharSequence getDescription() { return "not found"; }
		});
		assertSame(busy, ShadowDialog.getLatestDialog());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// A host lookup error on the page sets the error title and message; yes reloads the same
		// URL and shows the busy dialog again.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "not found", url);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.error_title_host), home.getTitle());
		assertEquals(home.getString(R.string.error_msg_host), ((android.widget.TextView) dlg.findViewById(R.id.textMessage)).getText().toString());
		dlg.findViewById(R.id.btnDlgyes).performClick();
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// After a timeout, no logs out: the server is blanked, the cover starts and home finishes.
		client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", url);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDlgno).performClick();
		assertEquals("", Prefs().getString("server", null));
		assertEquals(CoverActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void anSslErrorIsShownAndThePageIsNotLoaded() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		// Index 0 records proceed, index 1 cancel.
		final boolean[] proceeded = { false, false };
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}

			@Override
			public void cancel() {
				proceeded[1] = true;
			}
		};
		// The SslError passed is null; the dialog still shows, and its yes cancels without
		// proceeding and closes it.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.notification_error_ssl_cert_invalid),
				((android.widget.TextView) dlg.findViewById(R.id.textMessage)).getText().toString());
		dlg.findViewById(R.id.btnDlgyes).performClick();
		assertFalse(proceeded[0]);
		assertTrue(proceeded[1]);
		assertFalse(dlg.isShowing());
	}

	@Test
	public void fullScreenVideoHidesAndRestoresTheTopBar() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		final boolean[] hidden = { false };
		// A custom view hides the top bar and shows the full view; Back restores the bar and calls
		// the callback passed here.
		shadowOf(web).getWebChromeClient().onShowCustomView(new View(home), () -> hidden[0] = true);
		assertEquals(View.GONE, home.findViewById(R.id.topbar).getVisibility());
		assertTrue(AppFlow.Shown(home, R.id.video_fullView));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(AppFlow.Shown(home, R.id.topbar));
		assertTrue(hidden[0]);
	}

	/**
	 * Opens the home menu from the top bar, fires the chosen item's listener directly, and returns
	 * the activity it started, or null.
	 */
	private Intent Menu(HomeActivity home, int item) {
		AppFlow.Click(home.findViewById(R.id.topbar), home.getString(R.string.menu));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void settingsSaveTheSwitchesAndRefuseAnEmptyName() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		Intent intent = Menu(home, R.id.popupmenu_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((Switch) settings.findViewById(R.id.switchUDP)).performClick();
		((Switch) settings.findViewById(R.id.switchCamera)).performClick();
		assertFalse(Prefs().getBoolean("udp", true));
		assertFalse(Prefs().getBoolean("front", true));

		// An empty name keeps the dialog open with error_displayname; Bob closes it and is saved
		// as displayname.
		settings.findViewById(R.id.buttonDisplayName).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editDisplayNameDlg)).setText("");
		dlg.findViewById(R.id.btnDisplayNameDlgok).performClick();
		assertTrue(dlg.isShowing());
		assertEquals(settings.getString(R.string.error_displayname),
				((android.widget.TextView) dlg.findViewById(R.id.textDisplayNameDlgError)).getText().toString());
		((EditText) dlg.findViewById(R.id.editDisplayNameDlg)).setText("Bob");
		dlg.findViewById(R.id.btnDisplayNameDlgok).performClick();
		assertFalse(dlg.isShowing());
		assertEquals("Bob", Prefs().getString("displayname", null));
	}

	@Test
	public void aboutOpensFromTheMenuAndBackClosesIt() {
		HomeActivity home = AppFlow.OpenHome(m_server);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, Menu(home, R.id.popupmenu_about)).setup().get();
		// Clicks the view showing the back text anywhere in the window.
		AppFlow.Click(about.getWindow().getDecorView(), about.getString(R.string.back));
		assertTrue(about.isFinishing());
	}

	@Test
	public void changeServerForgetsTheServerAndAsksForAnAddress() {
		AppFlow.GrantAll();
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		// Change server blanks the address, sets SSL false and clears the WebView cache; the cover
		// built from the returned intent shows the form and does not forward.
		Intent intent = Menu(home, R.id.popup_menu_server);
		assertEquals("", Prefs().getString("server", null));
		assertFalse(Prefs().getBoolean("SSL", true));
		assertTrue(shadowOf(web).wasClearCacheCalled());
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
		assertTrue(AppFlow.Shown(cover, R.id.am_layout));
		assertNull(shadowOf(cover).getNextStartedActivity());
	}

	@Test
	public void coverAndJoinAskForTheManifestPermissionsAndARefusalLeadsToSettings() throws Exception {
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		// The cover asks at once for exactly AppFlow.DANGEROUS, in that order.
		List<String> asked = Arrays.asList(shadowOf(cover).getLastRequestedPermission().requestedPermissions);
		assertEquals(Arrays.asList(AppFlow.DANGEROUS), asked);

		// Two of the three are refused; confirming the alert must lead to the app details
		// settings.
		cover.onRequestPermissionsResult(1, AppFlow.DANGEROUS, new int[] { PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started;
		// Skips other started activities until the settings intent or the end of the record.
		while ((started = shadowOf(cover).getNextStartedActivity()) != null
				&& !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction()))
			;
		assertNotNull("the app settings open", started);

		// A join link asks for the same list again and then reaches the display name dialog.
		EnterConferenceActivity enter = Robolectric.buildActivity(EnterConferenceActivity.class,
				new Intent().setData(android.net.Uri.parse(AppFlow.Link(m_server, "1001")))).setup().get();
		assertEquals(asked, Arrays.asList(shadowOf(enter).getLastRequestedPermission().requestedPermissions));
		AppFlow.Await("the room", () -> ShadowDialog.getLatestDialog().findViewById(R.id.editDisplayNameDlg) != null);
	}
}
