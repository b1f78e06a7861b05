/*
 * Drives the session screen, joined through AppFlow against a conference server started per test.
 * It uses clicks, taps and engine events raised with AppFlow.Raise, and checks both the views and
 * the commands the screen sends, read back by numeric code with AppFlow.Sent and AppFlow.Last.
 * Popups, menus and dialogs are found through the latest-shown records of Robolectric shadows, so
 * each step reads the one just opened. Join stores the screen in m_main, which tearDown exits
 * before stopping the server. Session 1001 shows the moderator controls, 1002 hides them, and a
 * 2001 link joins without local capture.
 */
package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;
import com.oblerex.acuconf9.util.BaseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/**
 * The session screen, opened by a join through the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * Base resource id for the user-list status icons; rows are checked by their offset from it.
	 */
	private static final int STATUS_ICONS = 0x7f0600a2;
	private ConferenceServer m_server;
	/**
	 * Only the latest screen joined through Join; joining again replaces it, and tearDown exits
	 * only that one.
	 */
	private MainActivity m_main;

	@Before
	public void setUp() throws Exception {
		m_server = AppFlow.Start();
	}

	@After
	public void tearDown() {
		if (m_main != null)
			m_main.ExitConference(false);
		m_server.Stop();
	}

	private MainActivity Join(String sid) throws Exception {
		m_main = AppFlow.Join(m_server, sid, "Alice");
		return m_main;
	}

	/**
	 * A down and an up at the same point, 10 ms apart, go through the view's touch handling,
	 * unlike performClick, which calls the click listener directly.
	 */
	private void Tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A button of the bar: its listener posts the work, which the looper then runs. */
	private void Press(int id) throws InterruptedException {
		m_main.findViewById(id).performClick();
		// The condition is already true, so this wait is for the posted work alone, not for any
		// state.
		AppFlow.Await("the button's work", () -> true);
	}

	private int Icon(ImageView view) {
		// Returns the resource a drawable was made from, so tests can tell which icon an ImageView
		// shows.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private Dialog LatestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theScreenOpensInConferenceModeAndATapTogglesTheButtonBar() throws Exception {
		MainActivity main = Join("1001");
		assertNotNull(main.findViewById(R.id.gl_surface));
		assertTrue(AppFlow.Shown(main, R.id.preview_layout));
		assertTrue(AppFlow.Shown(main, R.id.StateBar));
		// The screen opens on the four-video layout, and the button bar stays hidden until a tap.
		assertEquals(BaseView.VIEWS.VIEW_4V, main.getCurView());
		assertFalse(AppFlow.Shown(main, R.id.ButtonBar));
		Tap(main.findViewById(R.id.view_layout));
		assertTrue(AppFlow.Shown(main, R.id.ButtonBar));
		Tap(main.findViewById(R.id.view_layout));
		assertFalse(AppFlow.Shown(main, R.id.ButtonBar));

		// Even a switch to portrait leaves the requested orientation at landscape.
		Configuration portrait = new Configuration(main.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		main.onConfigurationChanged(portrait);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	@Test
	public void microphoneCameraPinAndSwitchCameraWork() throws Exception {
		MainActivity main = Join("1001");
		ToggleButton mic = main.findViewById(R.id.local_mic_btn);
		mic.performClick();
		// Turning the mic off sends command 40 with enable false and is_send_status true; the
		// camera button sends the same body as command 41.
		AppFlow.AssertJson("{\"enable\":false,\"is_send_status\":true}", AppFlow.Last(40));
		main.findViewById(R.id.local_camera_btn).performClick();
		AppFlow.AssertJson("{\"enable\":false,\"is_send_status\":true}", AppFlow.Last(41));
		// The engine's own record of the user, not just the button, must show video off.
		AppFlow.Await("the engine's camera status", () -> !AppFlow.Engine().Find(main.GetMyId()).video);

		// Engine event 23 for this user's channel 0 with enable true turns the mic button back on.
		AppFlow.Raise(23, "{\"user_id\":" + main.GetMyId() + ",\"channel\":0,\"enable\":true}");
		assertTrue(mic.isChecked());

		// With the preview pinned, two taps, which show and then hide the bar, leave the local
		// preview visible.
		main.findViewById(R.id.pin_local_preview).performClick();
		Tap(main.findViewById(R.id.view_layout));
		Tap(main.findViewById(R.id.view_layout));
		assertTrue(AppFlow.Shown(main, R.id.preview_layout));

		// Robolectric records the last opened camera id, so a switch shows up as a different id.
		int camera = org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId();
		main.findViewById(R.id.switch_camera_btn).performClick();
		assertNotEquals(camera, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void theSpeakButtonRaisesAndLowersTheHandAndFollowsTheSpeakerRole() throws Exception {
		MainActivity main = Join("1002");
		ImageButton speak = main.findViewById(R.id.main_button_bar_speak_btn);
		// The first press sends one command 12 and shows the hand; the second sends one command 15
		// and hides it.
		Press(R.id.main_button_bar_speak_btn);
		assertEquals(1, AppFlow.Sent(12).size());
		AppFlow.Await("the raised hand", () -> main.isHandUp() && AppFlow.Shown(main, R.id.conf_hand));
		Press(R.id.main_button_bar_speak_btn);
		assertEquals(1, AppFlow.Sent(15).size());
		AppFlow.Await("the lowered hand", () -> !main.isHandUp() && !AppFlow.Shown(main, R.id.conf_hand));

		// After event 16 gives this user status 1, the button shows the speak-on icon and a press
		// sends a second 15 rather than a 12; status 0 brings back the plain icon.
		AppFlow.Raise(16, "{\"user_id\":" + main.GetMyId() + ",\"status\":1}");
		assertEquals(R.drawable.hand_up_speak_on, Icon(speak));
		Press(R.id.main_button_bar_speak_btn);
		assertEquals(2, AppFlow.Sent(15).size());
		AppFlow.Raise(16, "{\"user_id\":" + main.GetMyId() + ",\"status\":0}");
		assertEquals(R.drawable.hand_up_speak, Icon(speak));
	}

	@Test
	public void theUserListShowsTheParticipantsAndAModeratorRunsTheirOperations() throws Exception {
		MainActivity main = Join("1001");
		ConfEngineShadow engine = AppFlow.Engine();
		// The engine shadow adds Bob; the wait ends once the screen knows his name.
		int bob = engine.AddParticipant("Bob");
		AppFlow.Await("Bob in the list", () -> !main.GetUserNameById(bob).isEmpty());
		Press(R.id.main_button_bar_users_btn);

		View list = AppFlow.LatestPopup().getContentView();
		ListView users = list.findViewById(R.id.user_list_view);
		ListAdapter adapter = users.getAdapter();
		// Position 0 is a header that counts 2 users and 0 raised hands; Bob follows at 1 and the
		// user at 2.
		View header = adapter.getView(0, null, users);
		assertEquals("2", ((TextView) header.findViewById(R.id.header_user_count)).getText().toString());
		assertEquals("0", ((TextView) header.findViewById(R.id.header_hand_up_count)).getText().toString());
		View row = adapter.getView(1, null, users);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.pl_name)).getText().toString());
		// Bob's first and fourth icons are base+2 and base+6; the user's first two are base+1 and
		// base+3.
		assertEquals(STATUS_ICONS + 2, Icon(row.findViewById(R.id.pl_iv1)));
		assertEquals(STATUS_ICONS + 6, Icon(row.findViewById(R.id.pl_iv4)));
		View me = adapter.getView(2, null, users);
		assertEquals(STATUS_ICONS + 1, Icon(me.findViewById(R.id.pl_iv1)));
		assertEquals(STATUS_ICONS + 3, Icon(me.findViewById(R.id.pl_iv2)));

		// Clicking Bob's row opens a list popup whose first item is set-as-host; item 1 asks for
		// confirmation, and yes sends command 9 with Bob's id.
		users.performItemClick(row, 1, 1);
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals(main.getString(R.string.menu_item_set_as_host),
				((TextView) menu.getListView().getAdapter().getView(0, null, null).findViewById(R.id.menu_text_item)).getText().toString());
		menu.performItemClick(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.Await("the confirmed command", () -> !AppFlow.Sent(9).isEmpty());
		AppFlow.AssertJson("{\"user_id\":" + bob + "}", AppFlow.Sent(9).get(0));

		// Item 0 sends command 1 with Bob's id, after which the user is no longer moderator: a
		// press then sends 15 and greys the button, and the next press sends 12.
		users.performItemClick(row, 1, 1);
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		AppFlow.AssertJson("{\"user_id\":" + bob + "}", AppFlow.Sent(1).get(0));
		AppFlow.Await("Bob as the moderator", () -> !main.IsModerator());
		Press(R.id.main_button_bar_speak_btn);
		assertEquals(1, AppFlow.Sent(15).size());
		ImageButton speak = main.findViewById(R.id.main_button_bar_speak_btn);
		AppFlow.Await("the grey speak button", () -> Icon(speak) == R.drawable.hand_up_speak);
		Press(R.id.main_button_bar_speak_btn);
		assertEquals(1, AppFlow.Sent(12).size());
	}

	@Test
	public void theMoreMenuSwitchesVideoAndAModeratorSetsModeQualityAndAttention() throws Exception {
		MainActivity main = Join("1001");
		Press(R.id.main_button_bar_more_btn);
		View more = AppFlow.LatestPopup().getContentView();
		// The first press sends command 77 with stream_number 1 and shows the HD label. Sent(77)
		// then holds two entries, so the second press's command, stream_number 2, is the third.
		more.findViewById(R.id.video_mode).performClick();
		AppFlow.Await("HD", () -> AppFlow.Sent(77).contains("{\"stream_number\":1}"));
		assertEquals(main.getString(R.string.rev_video_quality_hd), ((TextView) more.findViewById(R.id.text_video_mode)).getText().toString());
		more.findViewById(R.id.video_mode).performClick();
		AppFlow.Await("standard", () -> AppFlow.Sent(77).size() == 3);
		AppFlow.AssertJson("{\"stream_number\":2}", AppFlow.Sent(77).get(2));

		more.findViewById(R.id.conf_mode).performClick();
		AppFlow.Await("the mode popup", () -> true);
		// Interact mode sends command 21 with mode 1, sets the listener's mode to 1 and leaves the
		// mic on.
		AppFlow.LatestPopup().getContentView().findViewById(R.id.interact_mode).performClick();
		AppFlow.Await("the conference mode", () -> main.getRoomStateListener().getConfMode() == 1);
		AppFlow.AssertJson("{\"mode\":1}", AppFlow.Sent(21).get(0));
		assertTrue(((ToggleButton) main.findViewById(R.id.local_mic_btn)).isChecked());

		more.findViewById(R.id.video_quality).performClick();
		AppFlow.Await("the quality popup", () -> true);
		// 1280x720 sends command 63 and sets quality index 3; 960x540 sends a second 63; event 65
		// reporting 800x450 then sets the index to 1.
		AppFlow.LatestPopup().getContentView().findViewById(R.id.video_1280x720).performClick();
		AppFlow.Await("the quality", () -> !AppFlow.Sent(63).isEmpty());
		AppFlow.AssertJson("{\"video_height\":720,\"video_width\":1280}", AppFlow.Sent(63).get(0));
		assertEquals(3, main.getRoomStateListener().getCurVideoQuality());
		more.findViewById(R.id.video_quality).performClick();
		AppFlow.Await("the quality popup", () -> true);
		AppFlow.LatestPopup().getContentView().findViewById(R.id.video_960x540).performClick();
		AppFlow.Await("the second quality", () -> AppFlow.Sent(63).size() == 2);
		AppFlow.AssertJson("{\"video_height\":540,\"video_width\":960}", AppFlow.Sent(63).get(1));
		AppFlow.Raise(65, "{\"video_width\":800,\"video_height\":450}");
		assertEquals(1, main.getRoomStateListener().getCurVideoQuality());

		// Attention sends command 57 with start true and puts the state watcher into attention.
		more.findViewById(R.id.attention_btn).performClick();
		AppFlow.AssertJson("{\"start\":true}", AppFlow.Sent(57).get(0));
		assertTrue(main.getStateWatcher().isAttention());
	}

	@Test
	public void aGuestSeesNoModeratorControlsAndTheLayoutButtonShowsItsPopup() throws Exception {
		MainActivity main = Join("1002");
		Press(R.id.main_button_bar_more_btn);
		View more = AppFlow.LatestPopup().getContentView();
		// In session 1002 the mode and attention rows of the more popup are gone.
		assertEquals(View.GONE, more.findViewById(R.id.conf_mode_frame_layout).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.attention_layout).getVisibility());
		AppFlow.LatestPopup().dismiss();

		Press(R.id.main_button_bar_layout_btn);
		PopupWindow layout = AppFlow.LatestPopup();
		assertTrue(layout.isShowing());
		// The layout popup is its own view; it has no video_mode row.
		assertNull(layout.getContentView().findViewById(R.id.video_mode));
	}

	@Test
	public void chatAndInvitationsReachTheScreen() throws Exception {
		MainActivity main = Join("1002");
		int bob = AppFlow.Engine().AddParticipant("Bob");
		AppFlow.Await("Bob", () -> !main.GetUserNameById(bob).isEmpty());
		// Event 32 from Bob shows the chat badge; opening it lists a line that starts with his
		// name and ends with the text, and hides the badge.
		AppFlow.Raise(32, "{\"sender_id\":" + bob + ",\"message\":\"Hello\"}");
		assertTrue(AppFlow.Shown(main, R.id.incoming_chat_msg));
		main.findViewById(R.id.incoming_chat_msg).performClick();
		AlertDialog chat = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chat.getListView().getAdapter().getItem(0) != null);
		String line = ((TextView) chat.getListView().getAdapter().getView(0, null, null)).getText().toString();
		assertTrue(line, line.startsWith("Bob") && line.endsWith("Hello"));
		assertFalse(AppFlow.Shown(main, R.id.incoming_chat_msg));

		// Event 22 shows a dialog whose yes sends command 14 and brings the speaker role; the
		// dialog from event 21 is refused with no, and no command 11 goes out.
		AppFlow.Raise(22, "{}");
		LatestDialog().findViewById(R.id.btnDlgyes).performClick();
		assertEquals(1, AppFlow.Sent(14).size());
		AppFlow.Await("the speaker role", () -> main.IsSpeaker());
		AppFlow.Raise(21, "{}");
		LatestDialog().findViewById(R.id.btnDlgno).performClick();
		assertTrue(AppFlow.Sent(11).isEmpty());
	}

	@Test
	public void modeAndRoleChangesSetTheMicrophoneAsTheRulesSay() throws Exception {
		MainActivity main = Join("1002");
		ToggleButton mic = main.findViewById(R.id.local_mic_btn);
		// Event 12 with conf_mode 1 turns the mic off and sends command 40 with enable false.
		AppFlow.Raise(12, "{\"conf_mode\":1}");
		assertFalse(mic.isChecked());
		AppFlow.AssertJson("{\"enable\":false,\"is_send_status\":true}", AppFlow.Last(40));
		// For this user, event 13 status 1 turns the mic on, status 0 off, and event 15 status 1
		// on again; an event 13 for another user id leaves it unchanged.
		AppFlow.Raise(13, "{\"user_id\":" + main.GetMyId() + ",\"status\":1}");
		assertTrue(mic.isChecked());
		AppFlow.Raise(13, "{\"user_id\":" + main.GetMyId() + ",\"status\":0}");
		assertFalse(mic.isChecked());
		AppFlow.Raise(15, "{\"user_id\":" + main.GetMyId() + ",\"status\":1}");
		assertTrue(mic.isChecked());
		AppFlow.Raise(13, "{\"user_id\":" + (main.GetMyId() + 1) + ",\"status\":0}");
		assertTrue(mic.isChecked());
	}

	@Test
	public void layoutAppShareAndSecondVideoEventsSwitchTheVideoLayout() throws Exception {
		MainActivity main = Join("1002");
		// Event 56 sets the layout from view_id, 7 giving VIEW_2V and 14 VIEW_4V; 72 and 73 switch
		// VIEW_2V to VIEW_2V_S and back, and 47 and 49 switch VIEW_4V to VIEW_3V_S and back.
		AppFlow.Raise(56, "{\"view_id\":7}");
		assertEquals(BaseView.VIEWS.VIEW_2V, main.getCurView());
		AppFlow.Raise(72, "{}");
		assertEquals(BaseView.VIEWS.VIEW_2V_S, main.getCurView());
		AppFlow.Raise(73, "{}");
		assertEquals(BaseView.VIEWS.VIEW_2V, main.getCurView());
		AppFlow.Raise(56, "{\"view_id\":14}");
		assertEquals(BaseView.VIEWS.VIEW_4V, main.getCurView());
		AppFlow.Raise(47, "{}");
		assertEquals(BaseView.VIEWS.VIEW_3V_S, main.getCurView());
		AppFlow.Raise(49, "{}");
		assertEquals(BaseView.VIEWS.VIEW_4V, main.getCurView());
	}

	@Test
	public void networkQualityAndExitReasonsAreShown() throws Exception {
		MainActivity main = Join("1002");
		// Event 85 status 1 shows the yellow net icon, status 0 the red one.
		AppFlow.Raise(85, "{\"status\":1}");
		assertEquals(R.drawable.conf_net_yellow, Icon(main.findViewById(R.id.net_state)));
		AppFlow.Raise(85, "{\"status\":0}");
		assertEquals(R.drawable.conf_net_red, Icon(main.findViewById(R.id.net_state)));

		// Exit reason 3 shows the kick-out string, not the event's own description; OK finishes
		// the screen, and the engine no longer lists the user.
		AppFlow.Raise(3, "{\"exit_reason\":3,\"reason_description\":\"removed\"}");
		assertEquals(main.getString(R.string.main_kickout_dlg_msg), ((TextView) LatestDialog().findViewById(R.id.textMessage)).getText().toString());
		LatestDialog().findViewById(R.id.btnDlgok).performClick();
		assertTrue(main.isFinishing());
		assertNull(AppFlow.Engine().Find(main.GetMyId()));

		// This screen is not stored in m_main, so tearDown does not exit it; reason 0 shows its
		// own string.
		MainActivity second = AppFlow.Join(m_server, "1002", "Alice");
		AppFlow.Raise(3, "{\"exit_reason\":0,\"reason_description\":\"closed\"}");
		assertEquals(second.getString(R.string.main_exit_conference_reason0), ((TextView) LatestDialog().findViewById(R.id.textMessage)).getText().toString());
	}

	@Test
	public void backLeavesAndAModeratorWithOthersMayTransferTheRole() throws Exception {
		MainActivity main = Join("1002");
		// A user of session 1002 gets the plain exit prompt; yes finishes the screen and removes
		// the user from the engine.
		main.onBackPressed();
		assertEquals(main.getString(R.string.main_exit_dlg_msg), ((TextView) LatestDialog().findViewById(R.id.textMessage)).getText().toString());
		LatestDialog().findViewById(R.id.btnDlgyes).performClick();
		assertTrue(main.isFinishing());
		assertNull(AppFlow.Engine().Find(main.GetMyId()));

		MainActivity host = Join("1001");
		int bob = AppFlow.Engine().AddParticipant("Bob");
		AppFlow.Await("Bob", () -> !host.GetUserNameById(bob).isEmpty());
		// A 1001 user with Bob present is offered a transfer; OK sends command 1 with Bob's id,
		// exits, and sets Bob's engine type to 1.
		host.onBackPressed();
		assertEquals(host.getString(R.string.main_transfer_host_dlg_msg), ((TextView) LatestDialog().findViewById(R.id.textMessage)).getText().toString());
		LatestDialog().findViewById(R.id.btnDlgok).performClick();
		AppFlow.Await("the transfer", () -> !AppFlow.Sent(1).isEmpty());
		AppFlow.AssertJson("{\"user_id\":" + bob + "}", AppFlow.Sent(1).get(0));
		AppFlow.Await("the exit", () -> host.isFinishing());
		assertEquals(1, AppFlow.Engine().Find(bob).type);

		MainActivity again = Join("1001");
		int carol = AppFlow.Engine().AddParticipant("Carol");
		AppFlow.Await("Carol", () -> !again.GetUserNameById(carol).isEmpty());
		// Here yes is chosen instead: it sends command 0 with an empty body and then finishes the
		// screen.
		again.onBackPressed();
		LatestDialog().findViewById(R.id.btnDlgyes).performClick();
		assertEquals("", AppFlow.Sent(0).get(0));
		assertTrue(again.isFinishing());
	}

	@Test
	public void aStudioLinkOpensTheSessionWithoutLocalCapture() throws Exception {
		MainActivity main = Join("2001");
		// A 2001 link sends command 37 with audio and both video channels at 0, leaves the
		// engine's input rate at 0, and sends no mic status 40.
		AppFlow.AssertJson("{\"has_audio\":0,\"has_video_1\":0,\"has_video_2\":0}", AppFlow.Sent(37).get(0));
		assertEquals(0, AppFlow.Engine().inputRate);
		assertTrue(AppFlow.Sent(40).isEmpty());
		// Event 28 for this user turns the camera button on, and the tap still shows the button
		// bar.
		AppFlow.Raise(28, "{\"user_id\":" + main.GetMyId() + ",\"channel\":0,\"enable\":true}");
		assertTrue(((ToggleButton) main.findViewById(R.id.local_camera_btn)).isChecked());
		Tap(main.findViewById(R.id.view_layout));
		assertTrue(AppFlow.Shown(main, R.id.ButtonBar));
		main.onBackPressed();
		LatestDialog().findViewById(R.id.btnDlgyes).performClick();
		assertTrue(main.isFinishing());
	}
}
