/*
 * Sets up a Robolectric device, the local ConferenceServer and a fresh mediator, then drives the
 * app as a user would: fetch a portal link, tap it in HomeActivity, type a display name, and build
 * the MainActivity that the join screen starts. Await interleaves main-looper passes with sleeps
 * so the app's background threads can make progress. Each step hands its activity or intent to the
 * next. The engine shadow extracted from GlobalSettings.confMediator records the config and
 * commands, which tests read through Engine, Sent and Last.
 */
package com.oblerex.acuconf9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.ConferenceMediator;
import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app the way a user does, against the stand-in server and engine.
 */
class AppFlow {
	/**
	 * Registered as dangerous in Start so that PermissionsManager.IsDangerous accepts them.
	 * Otherwise getPermissionInfo throws, the permission counts as not dangerous, and it is never
	 * requested.
	 */
	static final String[] DANGEROUS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Also grants MODIFY_AUDIO_SETTINGS, which is granted but not registered as dangerous.
	 */
	static final String[] GRANTED = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS };

	/**
	 * A fresh engine, the platform's permission table and cameras, and a started stand-in server.
	 */
	static ConferenceServer Start() throws Exception {
		// A new mediator gives each test a new engine shadow, so config and commands from an
		// earlier test never leak into the next.
		GlobalSettings.confMediator = new ConferenceMediator();
		GlobalSettings.GetInstance().ProtocolType = -1;
		Application app = RuntimeEnvironment.getApplication();
		for (String name : DANGEROUS) {
			PermissionInfo info = new PermissionInfo();
			info.name = name;
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(app.getPackageManager()).addPermissionInfo(info);
		}
		for (String feature : new String[] { PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_FRONT,
				PackageManager.FEATURE_MICROPHONE })
			shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
		// Ids 0 and 1 get facing 0 and 1, the platform's back and front values, with orientations
		// 0 and 270.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 0 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so that getTypeName on the active network returns "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		ConfigurationInfo gles = new ConfigurationInfo();
		// The upper 16 bits hold the major version, so this reports OpenGL ES 2.0.
		gles.reqGlEsVersion = 0x00020000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		// The server is already started when returned, and the caller must Stop it.
		ConferenceServer server = new ConferenceServer(0);
		server.Start();
		return server;
	}

	static ConfEngineShadow Engine() {
		return Shadow.extract(GlobalSettings.confMediator);
	}

	static void GrantAll() {
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(GRANTED);
	}

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	static void Await(String what, BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds with a 25 ms sleep, about ten seconds plus looper time. The condition
		// is checked after each idle pass, so one that is already true costs a single pass.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The JSON of each command the engine received with this id, oldest first. */
	static List<String> Sent(int id) {
		List<String> sent = new ArrayList<String>();
		// Order follows the shadow's command list, so the last match is the newest.
		for (ConfEngineShadow.Command c : Engine().commands) {
			if (c.id == id)
				sent.add(c.json);
		}
		return sent;
	}

	static String Last(int id) {
		List<String> sent = Sent(id);
		// Throws IndexOutOfBoundsException when no command with this id was sent.
		return sent.get(sent.size() - 1);
	}

	static void AssertJson(String expected, String actual) {
		// Compares the parsed values, so key order and whitespace do not matter.
		assertEquals(JSONValue.parse(expected), JSONValue.parse(actual));
	}

	/** The engine raises an event, and the app takes it in. */
	static void Raise(int id, String json) throws Exception {
		// Drain is called on the engine shadow before the event is delivered.
		Engine().Drain();
		GlobalSettings.confMediator.OnUserEvent(id, json);
		// A condition that is always true gives one looper pass, which runs the handlers the event
		// posted.
		Await("event " + id, () -> true);
	}

	static PopupWindow LatestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** What CoverActivity saves after a successful check. */
	static void SaveServer(ConferenceServer server) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so HomeActivity sees the address when it is created.
		app.getSharedPreferences("acuconf9", Context.MODE_PRIVATE).edit().putString("server", server.GetAddress())
				.putBoolean("SSL", false).commit();
	}

	static HomeActivity OpenHome(ConferenceServer server) {
		SaveServer(server);
		GlobalSettings.GetInstance().Server = server.GetAddress();
		// setup runs create, start and resume, so the WebView and its client exist on return.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The portal page's link for a session, read the way the WebView reads the page. */
	static String Link(ConferenceServer server, String sid) throws Exception {
		String page;
		try (InputStream in = new URL("http://" + server.GetAddress() + "/meeting/index.php?IsFast=1&IsEXE=1").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Group 1 is the acustart href and group 2 the visible link text.
		Matcher m = Pattern.compile("href=\"(acustart://[^\"]+)\">([^<]+)</a>").matcher(page);
		while (m.find()) {
			String body = com.oblerex.acuconf9.util.PasswordEncryption.PasswordDecrypt(m.group(1).substring(11));
			// The fourth slash-separated field of the decrypted body is compared with the session
			// id.
			if (body.split("/")[3].equals(sid))
				return m.group(1);
		}
		throw new AssertionError("no link for " + sid + " in " + page);
	}

	/** Taps a portal link in HomeActivity and opens the join screen it starts. */
	static EnterConferenceActivity Tap(HomeActivity home, String link) {
		WebView web = home.findViewById(R.id.webView);
		// Calls the client directly, as a tap on the link would, instead of loading a page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertNotNull("the link opens the join screen", intent);
		// The join screen is built from the exact intent HomeActivity started.
		return Robolectric.buildActivity(EnterConferenceActivity.class, intent).setup().get();
	}

	/** The display-name dialog: types the name and presses OK. */
	static void EnterName(String name) throws InterruptedException {
		// Waits for the dialog that has the name field, since other dialogs may show first or
		// still be open.
		Await("the display name dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.editDisplayNameDlg) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editDisplayNameDlg)).setText(name);
		dlg.findViewById(R.id.btnDisplayNameDlgok).performClick();
	}

	/** From the portal link to the session screen, as EnterConferenceActivity opens it. */
	static MainActivity Join(ConferenceServer server, String sid, String name) throws Exception {
		GrantAll();
		EnterConferenceActivity enter = Tap(OpenHome(server), Link(server, sid));
		EnterName(name);
		return OpenSession(enter);
	}

	static MainActivity OpenSession(Activity enter) throws InterruptedException {
		// A one-element array lets the lambda store the intent, because a captured local must be
		// effectively final.
		Intent[] started = { null };
		Await("the session screen to be started", () -> {
			ShadowActivity.IntentForResult next;
			// Pulls queued starts until one targets MainActivity. Others are discarded, and a
			// later call to Await resumes the search.
			while (started[0] == null && (next = shadowOf(enter).getNextStartedActivityForResult()) != null) {
				if (next.intent.getComponent().getClassName().equals(MainActivity.class.getName()))
					started[0] = next.intent;
			}
			return started[0] != null;
		});
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
		// One more pass runs the work MainActivity posted during setup.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Clicks the button of the view tree that shows the text. */
	static void Click(View root, String text) {
		View button = Find(root, text);
		assertNotNull("a button reading " + text, button);
		button.performClick();
	}

	/**
	 * Depth-first in child order, matching the full button text exactly. The first match wins, and
	 * null means none was found.
	 */
	private static View Find(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean Shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
