/*
 * Tests joining from a portal link. Each test has a new server and mediator with all permissions
 * granted, and the server is stopped afterwards. The tests check the engine configuration sent on
 * join, the status texts, and refusals for bad rooms, names and gateways. They also cover a denied
 * permission and restarts after a lost control channel.
 */
package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Joining a meeting from a portal link.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {
	private ConferenceServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = AppFlow.Start();
		// Granted up front so the permission dialog does not stop the join; the permission test
		// then takes one back.
		AppFlow.GrantAll();
	}

	@After
	public void tearDown() {
		m_server.Stop();
	}

	private EnterConferenceActivity Open(String sid) throws Exception {
		return AppFlow.Tap(AppFlow.OpenHome(m_server), AppFlow.Link(m_server, sid));
	}

	private void AwaitText(EnterConferenceActivity enter, int id) throws InterruptedException {
		String text = enter.getString(id);
		// Polls until the status field shows that string resource.
		AppFlow.Await(text, () -> AppFlow.Text(enter, R.id.error_text).equals(text));
	}

	@Test
	public void aConferenceLinkFindsTheGatewayStartsTheEngineAndOpensTheSession() throws Exception {
		EnterConferenceActivity enter = Open("1001");
		List<String> shown = new ArrayList<String>();
		((TextView) enter.findViewById(R.id.error_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		AppFlow.EnterName("Alice");
		MainActivity main = AppFlow.OpenSession(enter);

		ConfEngineShadow engine = AppFlow.Engine();
		assertEquals("1001", engine.config.get("session_id"));
		assertEquals("guest1001||Alice", engine.config.get("user_name"));
		// Only the host part of the server's host:port address is expected as stream_ip.
		assertEquals(m_server.GetAddress().split(":")[0], engine.config.get("stream_ip"));
		// Numeric config values are compared as Long.
		assertEquals(7350L, engine.config.get("remote_port"));
		assertEquals(1L, engine.config.get("is_author"));
		assertEquals("Alice", GlobalSettings.GetInstance().DisplayName);
		for (int id : new int[] { R.string.prepare_opr, R.string.perform_opr, R.string.found_server_opr, R.string.connect_server_opr })
			assertTrue(shown.contains(enter.getString(id)));
		assertEquals("Alice", main.GetUserNameById(main.GetMyId()));
		main.ExitConference(false);
	}

	@Test
	public void anUnknownRoomAndAnEmptyNameAreRefused() throws Exception {
		EnterConferenceActivity unknown = AppFlow.Tap(AppFlow.OpenHome(m_server),
				m_server.LinkFor("conference", "9999", "host9999", "guest9999"));
		AwaitText(unknown, R.string.error_room);
		String link = AppFlow.Link(m_server, "1001");
		// A link with its last four characters replaced is refused like an unknown room, and at
		// once, since no wait comes before the assertion.
		EnterConferenceActivity tampered = AppFlow.Tap(AppFlow.OpenHome(m_server), link.substring(0, link.length() - 4) + "AAAA");
		assertEquals(tampered.getString(R.string.error_room), AppFlow.Text(tampered, R.id.error_text));

		EnterConferenceActivity enter = Open("1001");
		AppFlow.EnterName("");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// With an empty name the dialog stays open and shows the name error.
		assertEquals(enter.getString(R.string.error_displayname),
				((TextView) dlg.findViewById(R.id.textDisplayNameDlgError)).getText().toString());
		// A null config means the engine was never configured.
		assertNull(AppFlow.Engine().config);
	}

	@Test
	public void aMissingPermissionLeadsToTheAppSettingsInsteadOfJoining() throws Exception {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		HomeActivity home = AppFlow.OpenHome(m_server);
		WebView web = home.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppFlow.Link(m_server, "1001")));
		assertNull(shadowOf(home).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void refusedStartsStoppedConferencesAndFailedGatewaysAreShown() throws Exception {
		// A room with an empty session id; the join is refused before the engine receives a
		// config.
		m_server.AddRoom(new ConferenceServer.Room("", "conference", "No session id", 1, "127.0.0.1"));
		EnterConferenceActivity refused = AppFlow.Tap(AppFlow.OpenHome(m_server), m_server.LinkFor("conference", "", "h", "g"));
		AppFlow.EnterName("Alice");
		AwaitText(refused, R.string.connect_failed1);
		assertNull(AppFlow.Engine().config);

		GlobalSettings.confMediator.OnUserEvent(87, "{\"error_code\":7}");
		AwaitText(refused, R.string.login_err_check_password);
		// Unlike error code 7, code 22 leaves the shown text unchanged after one looper pass.
		GlobalSettings.confMediator.OnUserEvent(87, "{\"error_code\":22}");
		AppFlow.Await("the event", () -> true);
		assertEquals(refused.getString(R.string.login_err_check_password), AppFlow.Text(refused, R.id.error_text));

		// A room whose last field is empty, which leads to the no-gateway error.
		m_server.AddRoom(new ConferenceServer.Room("3001", "conference", "No gateway", 1, ""));
		EnterConferenceActivity noGateway = Open("3001");
		AppFlow.EnterName("Alice");
		AwaitText(noGateway, R.string.login_err_no_gateway);
	}

	@Test
	public void aLostControlChannelRestartsTheJoin() throws Exception {
		EnterConferenceActivity enter = Open("1001");
		AppFlow.EnterName("Alice");
		MainActivity main = AppFlow.OpenSession(enter);
		for (int restart = 0; restart < 2; restart++) {
			// Copied because main is reassigned below and the lambda needs an effectively final
			// variable.
			MainActivity lost = main;
			// A lost control channel (channel_conn_status 2) makes MainActivity finish with result
			// code 100.
			GlobalSettings.confMediator.OnUserEvent(1, "{\"server\":\"127.0.0.1\",\"server_port\":7350,"
					+ "\"connection_type\":1,\"channel_type\":1,\"channel_conn_status\":2}");
			AppFlow.Await("the session screen to close", () -> lost.isFinishing());
			assertEquals(100, shadowOf(lost).getResultCode());

			// Cleared so the assertion after the restart proves that a new config was sent.
			AppFlow.Engine().config = null;
			// Feeds that result back to the join screen, which starts the session again. The
			// second round checks that a restarted session can itself restart.
			enter.onActivityResult(EnterConferenceActivity.CONF_SESSION_START, 100, null);
			main = AppFlow.OpenSession(enter);
			assertEquals("1001", AppFlow.Engine().config.get("session_id"));
		}
		main.ExitConference(false);
	}
}
