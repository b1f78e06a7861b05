/*
 * Runs the join flow for a conference or studio session opened from a URI whose body, after the
 * fixed prefix is stripped, is decrypted and split into six slash-separated fields. GetSessionTask
 * fetches the session, the user may confirm a display name, OPRTask runs, and StartSession builds
 * a JSON config that confMediator uses to start the conference. Background tasks report through
 * `handler` message codes, and each code drives the next step. On success MainActivity starts for
 * a result. A result code of 100 schedules a gateway check whose message 1 reruns ReadyStart.
 * m_session, m_opr and the GlobalSettings singleton hold the state every step shares.
 */
package com.oblerex.acuconf9;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.data.SessionProperty;
import com.oblerex.acuconf9.service.VideoConfig;
import com.oblerex.acuconf9.task.CheckGatewayTask;
import com.oblerex.acuconf9.task.GetSessionTask;
import com.oblerex.acuconf9.task.OPRTask;
import com.oblerex.acuconf9.util.ConfMessageConst;
import com.oblerex.acuconf9.util.PasswordEncryption;
import com.oblerex.acuconf9.util.PermissionUtils;
import com.oblerex.acuconf9.util.PermissionsManager;
import com.oblerex.acuconf9.util.PermissonCallbackImpl;

import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EnterConferenceActivity extends AppCompatActivity {
	/**
	 * Stays null until getRoomComplete succeeds. StartOPR, StartSession and the restart task all
	 * dereference it, so they must run only after that point.
	 */
	private SessionProperty m_session = null;
	private GetSessionTask m_getSession;
	private String m_uid;
	private String m_sid;
	private String m_gid;
	private String m_type;
	private TextView m_error;
	private Button m_back;
	private ProgressBar m_progressBar;
	private GlobalSettings m_Settings;
    /**
     * Set once back is pressed, so a later connect-succeeded message does not launch MainActivity
     * over a closing screen.
     */
    private boolean mGobackPressed = false;
	private String m_uri_body;
	/**
	 * Created by StartOPR. Its m_result is read by Connecting, StartSession and m_restartTask, so
	 * those depend on StartOPR having run first.
	 */
	private OPRTask m_opr = null;
    /**
     * True until the first ConnectSucceed, so the first ReadyStart always shows the name dialog.
     * After a restart, ReadyStart goes straight to StartOPR unless conference mode has an empty
     * name.
     */
    private boolean showConfirmUserName = true;
    public static final int  CONF_SESSION_START = 1;
	private String m_server;

	private Timer m_restart_timer = new Timer();

	/**
	 * Built without a Looper argument, so it dispatches on the thread that creates the activity.
	 * Only message 1 from CheckGatewayTask is acted on, and it reruns ReadyStart; other codes are
	 * ignored.
	 */
	private Handler m_restart_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1: {
					ReadyStart();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Never scheduled itself; onActivityResult wraps it in a fresh task each time, so run()
	 * executes on the Timer thread. It hands the current session, the OPR result and the server
	 * from the URI to CheckGatewayTask.
	 */
	private TimerTask m_restartTask = new TimerTask() {
		@Override
		public void run() {
			CheckGatewayTask checkGatewayTask = new CheckGatewayTask(m_restart_handler, m_session, m_opr.m_result);
			checkGatewayTask.execute(m_server);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == CONF_SESSION_START)
		{
			// Result 100 cancels the old timer and builds a new one, because a cancelled Timer
			// rejects any further schedule call.
			if (resultCode == 100) { //should re_start the class
				if (m_restart_timer != null) {
					m_restart_timer.cancel();
					m_restart_timer.purge();
					m_restart_timer = null;

					m_restart_timer = new Timer();
				}
				// A TimerTask runs only once, so every restart schedules a fresh one around it.
				m_restart_timer.schedule(new TimerTask() {
					@Override
					public void run() {
						m_restartTask.run();
					}
				}, 1500);
			} else {
				// Any result code other than 100 closes this screen as well.
				finish();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// The permission result is passed to PermissionsManager first, then PermissionUtils asks
		// again for anything still needed.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
		PermissionUtils.askPermissions(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_conference);
		PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissonCallbackImpl(this));
		m_Settings = GlobalSettings.GetInstance();
		m_error = (TextView) findViewById(R.id.error_text);
		m_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		m_back = (Button) findViewById(R.id.back_button);

		//get profile information
		SharedPreferences myPrefs = getSharedPreferences("acuconf9", MODE_PRIVATE);
		// Missing keys fall back to an empty server and name and to the boolean defaults written
		// here. The float and int keys keep whatever GlobalSettings already holds.
		m_Settings.Server = myPrefs.getString("server", "");
		m_Settings.DisplayName = myPrefs.getString("displayname", "");

		m_Settings.bSSL = myPrefs.getBoolean("SSL", false);

		m_Settings.bLowIn3G = myPrefs.getBoolean("lowin3g", true);
 		m_Settings.bUDP = myPrefs.getBoolean("udp", true);
		m_Settings.bAEC = myPrefs.getBoolean("aec", true);
		m_Settings.bEncode = myPrefs.getBoolean("encode", false);
		m_Settings.bDecode = myPrefs.getBoolean("decode", true);
		m_Settings.bFront = myPrefs.getBoolean("front", true);
		m_Settings.fAGCGain = myPrefs.getFloat("fAGCGain", m_Settings.fAGCGain);
		m_Settings.fDefAGCGain = myPrefs.getFloat("fDefAGCGain", m_Settings.fDefAGCGain);
		m_Settings.fAECRatio = myPrefs.getFloat("fAECRatio", m_Settings.fAECRatio);
		m_Settings.nDelay = myPrefs.getInt("nDelay", m_Settings.nDelay);

		Intent intent = getIntent();
		// Requires a data URI. The prefix is removed with a plain replace, so it is dropped
		// wherever it appears in the string.
		m_uri_body = intent.getData().toString().replace("acustart://", "");

		// decrypted body: server/type/uid/sid/gid/domain
		String[] fields = PasswordEncryption.PasswordDecrypt(m_uri_body).split("\\/");

		// String.split drops trailing empty strings, so a body ending in "/" yields five fields
		// and shows the room error. In that case no task starts and the screen stays on the error.
		if (fields.length != 6)
			ShowError(getString(R.string.error_room));
		else {

			m_server = fields[0];
			m_type = fields[1];
			m_uid = fields[2];
			m_sid = fields[3];
			m_gid = fields[4];
			String domain = fields[5];
			m_getSession = new GetSessionTask();
			m_getSession.SetHandler(handler);
			m_getSession.SetContext(getApplicationContext());
			// GetSessionTask reports back with message 10, which calls getRoomComplete.
			m_getSession.execute(m_server, m_sid);
		}
	}

	void getRoomComplete() {
		// Host and guest IDs come from the URI and override what the session task returned. Any
		// type other than "conference" (case-insensitive) switches to studio mode, with the gid as
		// StudioID and the guest ID "guest". The braced block after the if is not an else, so
		// ReadyStart runs for both types.
		if (m_getSession.GetResult()) {
			m_session = m_getSession.m_Session;
			m_session.HostID = m_uid;
			m_session.GuestID = m_gid;

			m_Settings.bConference = true;
			
			if (m_type.compareToIgnoreCase("conference") != 0) {
				m_Settings.StudioID = m_gid; 
				m_Settings.bConference = false;	
				m_session.GuestID = "guest";
			} 
			{
            
				ReadyStart();
			}       

		} else {
			ShowError(getString(R.string.error_room));
		}
	}
	
	public void OnBack(View v) {		
		finish();
	}

	/**
	 * Conference mode with no saved name always opens the dialog. Otherwise the dialog opens only
	 * while showConfirmUserName is true and the activity is not finishing, and in every other case
	 * OPR starts directly.
	 */
	public void ReadyStart() {
		// check profile
		if (m_Settings.bConference && m_Settings.DisplayName.isEmpty())
		{
			GetDisplayName();
		} else {
            if (showConfirmUserName) {
                if (!this.isFinishing())
                    GetDisplayName();
            }else
                StartOPR();
		}
	}

	/**
	 * The dialog is prefilled with the saved name and the cursor sits at its end. OK with a
	 * non-empty name saves it and starts OPR. OK with an empty name shows an error and keeps the
	 * dialog open. Cancel closes the activity.
	 */
	public void GetDisplayName() {
		final Dialog dlg_displayname = new Dialog(EnterConferenceActivity.this);
		dlg_displayname.setContentView(R.layout.dlg_displayname);
		dlg_displayname.setTitle(getString(R.string.displayname_title));

		final TextView error = (TextView) dlg_displayname.findViewById(R.id.textDisplayNameDlgError);
		final EditText name = (EditText) dlg_displayname.findViewById(R.id.editDisplayNameDlg);


		if (!m_Settings.DisplayName.isEmpty()){
			name.setText(m_Settings.DisplayName);
			name.setSelection(m_Settings.DisplayName.length());
		}

		Button ok = (Button) dlg_displayname.findViewById(R.id.btnDisplayNameDlgok);
		Button cancel = (Button) dlg_displayname.findViewById(R.id.btnDisplayNameDlgcancel);
		error.setText("");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The entry is stored before it is checked, so an empty entry clears the in-memory
				// name even while the dialog stays open.
				m_Settings.DisplayName = name.getText().toString();
				if (!m_Settings.DisplayName.isEmpty()) {
					dlg_displayname.dismiss();
					SaveDisplayName();

					StartOPR();
				} else {
					error.setText(getString(R.string.error_displayname));
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg_displayname.dismiss();
				finish();
			}
		});

		// If the window is already gone, show throws BadTokenException. It is only logged, and the
		// flow stops there without starting OPR.
		try {
			dlg_displayname.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("conf9", e.toString());
		}
	}

	public void SaveDisplayName() {
		//save profile information
		SharedPreferences myPrefs = getSharedPreferences("acuconf9", MODE_PRIVATE);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putString("displayname", m_Settings.DisplayName);
		// apply writes the name in the background, and onCreate reads it back on the next launch.
		editor.apply();

	}

	/**
	 * Shows grey progress text and runs OPRTask with the manager address, host ID and session ID.
	 * The task reports through messages 41, 42 and finally 40.
	 */
	public void StartOPR() {

		m_error.setTextColor(0xffb0b0b0);
	    m_error.setText(getString(R.string.prepare_opr));
		
	    m_opr = new OPRTask();
	    m_opr.SetHandler(handler);
	    m_opr.SetContext(getApplicationContext());
	    m_opr.execute(m_session.AcuManager, m_session.HostID, m_session.SessionID);
	}

	/**
	 * Shows red text and hides the progress bar. No other state changes, so the flow halts until
	 * the user leaves the screen.
	 */
	void ShowError(String error) {
		m_error.setTextColor(0xffb00000);
	    m_error.setText(error);
        m_progressBar.setVisibility(View.GONE);
	}

	public void OPRComplete() {
		// On success the status text is updated and StartSession builds the conference config.
		if(m_opr.GetResult())
		{
			m_error.setText(getString(R.string.connect_server_opr));
			StartSession();
		}
		else {
                    ShowError(m_opr.GetError());
                }
	}

	public void Connecting(int type,int port)
	{
		String s;
		
		// A type of 1 means TCP and anything else means UDP. For example, type 2 with port 5000
		// gives connect_control1 + gateway IP + ":5000 UDP" + connect_control2.
		if (type==1)
			s="TCP";
		else
			s="UDP";
		
		String label = getString(R.string.connect_control1);
		label+=m_opr.m_result.mgwip;
		label+=":";
		label+=Integer.toString(port);
		label+=" ";
		label+=s;
		label+=getString(R.string.connect_control2);
		
		m_error.setText(label);
	}
	
	public void ConnectingStatus(int status)
	{
		String s = "Succeed.";
		// Only a status of 0 reads "Failed."; every other value, including negatives, reads
		// "Succeed."
		if (status==0)
			s="Failed.";

		m_error.setText(s);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    mGobackPressed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void ConnectFailed() {
		ShowError(getString(R.string.connect_failed1));
	}
		
	/**
	 * Receives every task and mediator message on the activity's thread. Unknown codes fall
	 * through, and each message returns true.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			

			if (msg.what == 10) {
				getRoomComplete();
			} else if (msg.what == 40) {
				OPRComplete();
			} else if (msg.what == 41) {
				m_error.setText(getString(R.string.perform_opr));
			} else if (msg.what == 42) {
				m_error.setText(getString(R.string.found_server_opr));
			} else if (msg.what == 60) {
                    Connecting(msg.arg1,msg.arg2);
			}  else if (msg.what == 61) {
                    ConnectingStatus(msg.arg1);
			} else if (msg.what == 62)
			{
				ConnectFailed();
			} else if (msg.what == 63) {
				ConnectSucceed();
			} else if (msg.what == 64) {
					// arg1 values 2 through 21 map to login error strings. Any other value, 0 and
					// 1 included, changes nothing on screen.
					switch (msg.arg1) {
					case 2:
						ShowError(getString(R.string.login_err_old_version));
						break;
					case 3:
						ShowError(getString(R.string.login_err_higher_version));
						break;
					case 4:
						ShowError(getString(R.string.login_err_create_session));
						break;
					case 5:
						ShowError(getString(R.string.login_err_timeout));
						break;
					case 6:
						ShowError(getString(R.string.login_err_find_session));
						break;
					case 7:
						ShowError(getString(R.string.login_err_check_password));
						break;
					case 8:
						ShowError(getString(R.string.login_err_session_stopping));
						break;
					case 9:
						ShowError(getString(R.string.login_err_AS_stopping));
						break;

					case 10:
						ShowError(getString(R.string.login_err_session_starting));
						break;
					case 11:
						ShowError(getString(R.string.login_err_AS_timeout));
						break;
					case 12:
						ShowError(getString(R.string.login_err_AS_session_creation));
						break;
					case 13:
						ShowError(getString(R.string.login_err_SIP_start));
						break;
					case 14:
						ShowError(getString(R.string.login_err_authorization));
						break;
					case 15:
						ShowError(getString(R.string.login_err_extension_param));
						break;
					case 16:
						ShowError(getString(R.string.login_err_MAS_connection));
						break;
					case 17:
						ShowError(getString(R.string.login_err_user_authentication));
						break;
					case 18:
						ShowError(getString(R.string.login_err_beyond_max_session));
						break;
					case 19:
						ShowError(getString(R.string.login_err_no_gateway));
						break;
					case 20:
						ShowError(getString(R.string.login_err_DNS_src));
						break;
					case 21:
						ShowError(getString(R.string.login_err_DNS_dest));
						break;
					default:
						break;
				}
			} else if (msg.what == ConfMessageConst.event_channel_connn) {
				// The event carries a JSON string under "value". Only channel type 1 changes the
				// display: status 3 shows the connecting line and status 1 shows the failure. A
				// missing key or a non-numeric field throws, because only ParseException is caught
				// here.
				try {
					String conent = msg.getData().getString("value");
					JSONObject json = (JSONObject) (new JSONParser()).parse(conent);

					String server = json.get("server").toString();
					int port = Integer.parseInt(json.get("server_port").toString());
					int channel_type = Integer.parseInt(json.get("channel_type").toString());
					String strTorU = (Integer.parseInt(json.get("connection_type").toString()) == 1) ? "TCP" : "UDP";
					int channel_conn_status = Integer.parseInt(json.get("channel_conn_status").toString());
					if (1==channel_type && channel_conn_status==3){
						String strMsg = getString(R.string.connect_control1)+" ";
						strMsg += server;
						strMsg += " :";
						strMsg += Integer.toString(port);
						strMsg += " ";
						strMsg += strTorU;
						strMsg += getString(R.string.connect_control2);
						m_error.setText(strMsg);
					}else if (1==channel_type && channel_conn_status==1) {
						ShowError(getString(R.string.connect_failed1));
					}

				} catch (ParseException e) {
					Log.e("event_channel_connn", "parse error");
				}
			}

			return true;
		}

	});

	public void ConnectSucceed() {

        // Skipped after back was pressed, so MainActivity never opens over a closing screen.
        if (mGobackPressed)
            return;
        
		Intent intent= new Intent(this, MainActivity.class);
		// Started with CONF_SESSION_START, so the result of this screen returns to
		// onActivityResult.
		startActivityForResult(intent,CONF_SESSION_START);
        // Cleared after the first launch, so a restart after result code 100 skips the name
        // dialog.
        showConfirmUserName = false;

	}

	public void StartSession() {

		//start conference
		GlobalSettings.confMediator.AttachHandler(handler);
		
		// An AutoAccept of "1" in any letter case turns on automatic acceptance of invitations.
		GlobalSettings.confMediator.SetAutoAcceptInvitation(m_session.AutoAccept.equalsIgnoreCase("1"));
		
		@SuppressWarnings("unchecked")
		JSONObject objCfg = new JSONObject();
		objCfg.put("session_id", m_session.SessionID);

		// A StartMode of 0 makes this user the author. Otherwise IsModerator decides it, and any
		// non-numeric value throws NumberFormatException.
		if (Integer.parseInt(m_session.StartMode) == 0)
			objCfg.put("is_author", 1);
		else
			objCfg.put("is_author", Integer.parseInt(m_session.IsModerator));

		objCfg.put("author_name", m_session.HostID);

		// trim the name to at most 124 bytes, marking it with "..." when cut
		String full_displayname = m_session.GuestID + "||" + m_Settings.DisplayName;
		// Characters are removed from the end one at a time until the default-charset byte length
		// is at most 124. For example, 130 ASCII bytes lose 6 characters to reach 124, and the
		// added "..." then makes 127.
		int nFullNameSize = full_displayname.getBytes().length;
		int nNewNameSize = nFullNameSize;
		while(nNewNameSize > 124)
		{
			int nLenOfStr = full_displayname.length();
			full_displayname = full_displayname.substring(0, nLenOfStr - 1);
			nNewNameSize = full_displayname.getBytes().length;
		}

		if(nFullNameSize != nNewNameSize)
			full_displayname += "...";

		objCfg.put("user_name", full_displayname);
		objCfg.put("password", m_session.GuestPassword);
		objCfg.put("main_stream_ip", m_opr.m_result.mgwip);

		// Filling in the gateway IP here changes the shared OPR result, so a later restart task
		// sees the filled value.
		if (m_opr.m_result.myStream.isEmpty())
			m_opr.m_result.myStream = m_opr.m_result.mgwip;

		objCfg.put("stream_ip", m_opr.m_result.myStream);

		objCfg.put("remote_port", Integer.parseInt(m_session.Port));
		objCfg.put("local_ip", "");
		objCfg.put("local_port", 0);
		objCfg.put("dof_mode", 1);
		objCfg.put("conf_mode", Integer.parseInt(m_session.ConfMode));
		objCfg.put("vbr_mode", Integer.parseInt(m_session.VBRMode));
		objCfg.put("hide_self", 0);
		objCfg.put("record_mode", Integer.parseInt(m_session.AllowRecording));
		objCfg.put("max_user", Integer.parseInt(m_session.MaxParticipant));
		objCfg.put("max_speaker", Integer.parseInt(m_session.MaxSpeaker));
		objCfg.put("max_speed", Integer.parseInt(m_session.MaxSpeed));
		objCfg.put("main_stream_web_svr", m_opr.m_result.mas.iisip);
		objCfg.put("main_stream_gateway_addr", m_opr.m_result.mas.gwip);
		objCfg.put("am_ip", m_session.AcuManager);

		// reserved_param is added only when the gateway returned a non-empty parameter.
		if (!m_opr.m_result.gwparam.isEmpty())
			objCfg.put("reserved_param", m_opr.m_result.gwparam);

		objCfg.put("use_multicast", 0);
		objCfg.put("use_lan_tcp", 0);
		objCfg.put("retry_times", 3);
		objCfg.put("rotation_source", 0);
		objCfg.put("rotatioin_mode", Integer.parseInt(m_session.ConfQuality));
		objCfg.put("video_max_size", Integer.parseInt(m_session.QualityPower));
		objCfg.put("video_max_bps", Integer.parseInt(m_session.MaxSpeed));

		objCfg.put("device_type", 7);
		objCfg.put("last_user_id" , 0);
		objCfg.put("last_unique" , 0);
		objCfg.put("view_id" , 6);
		objCfg.put("max_video_ability" , 4);

		// UDP is offered only in conference mode with the UDP setting on; studio mode always sends
		// 0.
		if (m_Settings.bConference && m_Settings.bUDP)
			objCfg.put("use_udp" , 1);
		else
			objCfg.put("use_udp" , 0);

		objCfg.put("use_tcp" , 1);
		objCfg.put("am_version" , Integer.parseInt(m_session.AMVersion));

		String config = JSONValue.toJSONString(objCfg);

		// If initialization returns false, the method ends without any message or error on screen.
		if (GlobalSettings.confMediator!= null && GlobalSettings.confMediator.InitializeConference()) {
			SharedPreferences myPrefs = getSharedPreferences("acuconf9", MODE_PRIVATE);
			// The encode and decode flags are read again from preferences, using the same defaults
			// as onCreate.
			VideoConfig.EnableEncoding(myPrefs.getBoolean("encode", false));
			VideoConfig.EnableDecoding(myPrefs.getBoolean("decode", true));

			GlobalSettings.confMediator.setCompanyVideoQuality(m_session.QualityPower);
			GlobalSettings.confMediator.setRoomVideoQuality(m_session.ConfQuality);

			// The hardware decode support flag is passed along with a fixed 320 by 240 size.
			GlobalSettings.confMediator.SetHardwareAcceleration(VideoConfig.isSupportHardwareDecode(), 320, 240);

			// A failed start posts message 62, which shows the same failure text as a failed
			// connection reported by the mediator.
			if (!GlobalSettings.confMediator.StartConference(config)) {
				Message msg = handler.obtainMessage();
				msg.what = 62;
				handler.sendMessage(msg);
			}
		}
	}

}
