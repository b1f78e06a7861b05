/*
 * Shows the app's settings screen, with switches for transport and media options and a button that
 * opens a display-name dialog. onResume copies the shared GlobalSettings values into the controls.
 * Any switch change, or a confirmed name, calls Save, which writes the control values back to
 * GlobalSettings and to the "acuconf9" preferences file. m_bSkip stops the switch updates made in
 * onResume from triggering a save.
 */
package com.oblerex.acuconf9;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;

public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private GlobalSettings m_Params;
	private Switch m_UdpCtrl;
	private Switch m_3gCtrl;
	private Switch m_AECCtrl;
	private Switch m_EncodeCtrl;
	private Switch m_DecodeCtrl;
	private Switch m_CameraCtrl;
	private TextView m_ErrorCtrl;
	private Button m_NameButtonCtrl;
	/**
	 * True only while onResume sets the switches, so that those programmatic changes are not
	 * treated as user edits.
	 */
	private boolean m_bSkip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_settings);
		
		m_Params = null;
		m_ErrorCtrl = (TextView)findViewById(R.id.textSettingError);
		m_NameButtonCtrl = (Button)findViewById(R.id.buttonDisplayName);
		m_UdpCtrl = (Switch)findViewById(R.id.switchUDP);
		m_3gCtrl = (Switch)findViewById(R.id.switch3G);
		m_AECCtrl = (Switch)findViewById(R.id.switchAEC);
		m_EncodeCtrl = (Switch)findViewById(R.id.switchEncode);
		m_DecodeCtrl = (Switch)findViewById(R.id.switchDecode);
		m_CameraCtrl = (Switch)findViewById(R.id.switchCamera);
		m_UdpCtrl.setOnCheckedChangeListener(this);
		m_3gCtrl.setOnCheckedChangeListener(this);
		m_AECCtrl.setOnCheckedChangeListener(this);
		m_EncodeCtrl.setOnCheckedChangeListener(this);
		m_DecodeCtrl.setOnCheckedChangeListener(this);
		m_CameraCtrl.setOnCheckedChangeListener(this);
		// The settings are looked up after the listeners are attached, but no switch is set here,
		// so no save can run before m_Params is filled.
		m_Params = GlobalSettings.GetInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		// Save later reads the name back from this button's text, so the button is the name's
		// working copy.
		m_NameButtonCtrl.setText(m_Params.DisplayName);

		m_bSkip = true;
		m_UdpCtrl.setChecked(m_Params.bUDP);
		m_3gCtrl.setChecked(m_Params.bLowIn3G);
		m_AECCtrl.setChecked(m_Params.bAEC);
		m_EncodeCtrl.setChecked(m_Params.bEncode);
		m_DecodeCtrl.setChecked(m_Params.bDecode);
		m_CameraCtrl.setChecked(m_Params.bFront);
		m_bSkip = false;

		m_ErrorCtrl.setText("");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without this guard each setChecked in onResume would call Save and store values from
		// switches not yet loaded.
		if( m_bSkip )
			return;
		
		Save();
	}
	
	public void OnBack(View view){
		finish();
	}
	
	public void Save(){
		// Stays in the error colour only when the name is empty. Otherwise it is replaced by
		// opaque white.
		m_ErrorCtrl.setTextColor(0xFFB00000);
		
		// The name is trimmed here. A name of "  " accepted by the dialog becomes "" and brings up
		// the error text.
		String strName = m_NameButtonCtrl.getText().toString().trim();
		if( strName.isEmpty() ) {
			m_ErrorCtrl.setVisibility(View.VISIBLE);
			m_ErrorCtrl.setText( getString( R.string.error_displayname ));
		}
		else {
			m_ErrorCtrl.setTextColor(Color.WHITE);
			m_ErrorCtrl.setVisibility(View.INVISIBLE);
			m_ErrorCtrl.setText("");
		}
		// The name is stored even when empty. Encode and decode are always written as false,
		// whatever their switches show.
		m_Params.DisplayName 	= strName;
		m_Params.bLowIn3G 		= m_3gCtrl.isChecked();
		m_Params.bUDP 			= m_UdpCtrl.isChecked();
		m_Params.bAEC 			= m_AECCtrl.isChecked();
		m_Params.bEncode		= false;
		m_Params.bDecode 		= false;
		m_Params.bFront			= m_CameraCtrl.isChecked();
		
		// apply() writes in the background and reports no failure.
		SharedPreferences pref = getSharedPreferences("acuconf9", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("displayname", m_Params.DisplayName);
		editor.putBoolean("lowin3g", m_Params.bLowIn3G);
		editor.putBoolean("udp", m_Params.bUDP);
		editor.putBoolean("aec", m_Params.bAEC);
		editor.putBoolean("encode", m_Params.bEncode);
		editor.putBoolean("decode", m_Params.bDecode);
		editor.putBoolean("front", m_Params.bFront);
		editor.apply();
	}
	
	public void OnName(View view){
		
		GetDisplayName();
	}
	
	public void GetDisplayName(){
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_displayname);
		dialog.setTitle( getString(R.string.displayname_title) );
		
		final TextView error = (TextView) dialog.findViewById(R.id.textDisplayNameDlgError);
		final EditText name = (EditText) dialog.findViewById(R.id.editDisplayNameDlg);
		Button ok = (Button) dialog.findViewById(R.id.btnDisplayNameDlgok);
		Button cancel = (Button) dialog.findViewById(R.id.btnDisplayNameDlgcancel);
		
		name.setText( m_Params.DisplayName );
		error.setText("");
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty string is rejected here, and whitespace passes through to Save's
				// trimmed check.
				String strName = name.getText().toString();
				if( strName.isEmpty() ) {
					error.setText( getString(R.string.error_displayname));
					return;
				}

				m_Params.DisplayName = strName;
				// The button text is updated before Save, because Save takes the name from the
				// button rather than from m_Params.
				m_NameButtonCtrl.setText(strName);
				dialog.dismiss();
				Save();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
}
