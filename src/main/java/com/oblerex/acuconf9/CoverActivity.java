/*
 * Launch screen that loads saved connection settings from the "acuconf9" shared preferences into
 * the GlobalSettings singleton and requests the manifest permissions. On resume it goes straight
 * to HomeActivity when a server is stored; otherwise it shows the server entry form. OnGo
 * validates the typed address and runs a CheckServerTask, which is given this activity's handler.
 * The handler reacts to message 0 by closing the busy dialog and routing to CheckOK or
 * CheckFailed. CheckOK persists the server and SSL flag and opens HomeActivity; CheckFailed shows
 * an error and leaves the form visible for another try.
 */
package com.oblerex.acuconf9;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.task.CheckServerTask;
import com.oblerex.acuconf9.util.PermissionsManager;
import com.oblerex.acuconf9.util.PermissonCallbackImpl;

public class CoverActivity extends AppCompatActivity
{
    /**
     * The tag is taken from MainActivity, so log lines from this class appear under that class's
     * name.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private CheckServerTask		m_check;
    private ProgressDialog		m_busyDlg;
    private ProgressBar 		m_icon;
    private LinearLayout        m_amLayout;
    private EditText 			m_server;
    private TextView 			m_error;
    public static final String  CONFIG_NAME  = "acuconf9";

    private String 				m_am;
    private GlobalSettings 		m_Settings;

    /**
     * Only what == 0 is acted on, and it is read as the server check finishing; m_check must
     * already have been set by OnGo. Returning true marks every message as handled, including the
     * ignored ones.
     */
    Handler handler = new Handler(new Handler.Callback()
    {
        public boolean handleMessage(Message msg)
        {
            if(msg.what == 0)
            {
                EndBusy();
                if(m_check.GetResult())
                {
                    CheckOK();
                }
                else
                    CheckFailed();
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);

        //request the android permissions declared in the manifest
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,new PermissonCallbackImpl(this));

        m_busyDlg = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);

        final SharedPreferences pref = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE);
        m_Settings = GlobalSettings.GetInstance();

        // Missing keys fall back to these defaults; a missing server gives an empty string, and
        // onResume shows the entry form for that.
        m_Settings.Server = pref.getString("server", "");
        m_Settings.DisplayName = pref.getString("displayname", "");
        m_Settings.bSSL = pref.getBoolean("SSL", false);
        m_Settings.bLowIn3G = pref.getBoolean("lowin3g", true);
        m_Settings.bUDP = pref.getBoolean("udp", true);
        m_Settings.bAEC = pref.getBoolean("aec",true);
        m_Settings.bEncode=pref.getBoolean("encode",false);
        m_Settings.bDecode=pref.getBoolean("decode",true);
        m_Settings.bFront=pref.getBoolean("front",true);

        m_icon = (ProgressBar) findViewById(R.id.icon_image);
        m_amLayout = (LinearLayout) findViewById(R.id.am_layout);
        m_server = (EditText) findViewById(R.id.server_edit);
        m_error = (TextView) findViewById(R.id.error_text);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // An empty Server means nothing has been saved or checked yet; any non-empty value skips
        // the check and opens HomeActivity directly.
        if(m_Settings.Server.isEmpty())
        {
            m_icon.setVisibility(View.INVISIBLE);
            m_amLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "Activity-onRequestPermissionsResult() PermissionsManager.notifyPermissionsChange()");
        // Forwards the grant results to PermissionsManager, which issued the requests made in
        // onCreate and OnGo.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public void OnGo(View theButton)
    {
        //request the android permissions declared in the manifest
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,new PermissonCallbackImpl(this));

        // The input is trimmed, so whitespace-only input counts as empty and shows error_server
        // instead of starting a check.
        m_am = m_server.getText().toString().trim();

        // 0xFFB00000 is an opaque dark red in ARGB, set before either error message can appear.
        m_error.setTextColor(0xFFB00000);
        if(m_am.isEmpty())
        {
            m_error.setVisibility(View.VISIBLE);
            m_error.setText(getString(R.string.error_server));
        }
        else
        {
            m_check = new CheckServerTask();
            m_check.SetHandler(handler);
            m_check.SetContext(getApplicationContext());
            // The dialog is shown before execute and is dismissed by EndBusy when the handler
            // receives message 0.
            BeginBusy();
            m_check.execute(m_am);
        }
    }

    public void BeginBusy()
    {
        m_busyDlg.setMessage(getString(R.string.connecting) + " " + m_am + "...");
        m_busyDlg.show();
    }

    public void EndBusy()
    {
        m_busyDlg.dismiss();
    }

    public void CheckOK()
    {
        // Server is replaced only after a successful check. A ProtocolType of 3 forces bSSL on;
        // any other value keeps the bSSL loaded in onCreate.
        m_Settings.Server = m_am;
        if(m_Settings.ProtocolType==3)
            m_Settings.bSSL=true;

        SharedPreferences pref = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("server", m_Settings.Server);
        editor.putBoolean("SSL", m_Settings.bSSL);
        // apply writes in the background; GlobalSettings already holds the same values in memory.
        editor.apply();

        // The form is hidden and the progress icon shown, so the screen stays in its waiting look
        // while HomeActivity starts.
        m_error.setVisibility(View.INVISIBLE);
        m_icon.setVisibility(View.VISIBLE);
        m_amLayout.setVisibility(View.INVISIBLE);

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }

    /**
     * The entry form stays visible, and m_am is not saved, so the stored server is untouched and
     * the user can retry.
     */
    public void CheckFailed()
    {
        m_error.setTextColor(0xFFB00000);
        m_error.setVisibility(View.VISIBLE);
        m_error.setText(getString(R.string.wrong_server));
    }
}
