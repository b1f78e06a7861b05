/*
 * Holds app-wide connection, audio and camera options as public mutable fields on one lazily
 * created shared instance. It also holds a static ConferenceMediator that is built when the class
 * loads.
 */
package com.oblerex.acuconf9.data;

import com.oblerex.acuconf9.service.ConferenceMediator;

public class GlobalSettings {
	private static GlobalSettings instance;
	public static ConferenceMediator confMediator = new ConferenceMediator(); 
	public String Server = "";
	public String DisplayName = "";
	public String StudioID = "";
	public boolean bSSL = false;
	public boolean bLowIn3G = true;
	public boolean bUDP = true;
	public boolean bAEC = true;
	public boolean bEncode = false;
	public boolean bDecode = true;
	public boolean bFront = true;
	public int ProtocolType = -1;
	public float fAGCGain = 40.0f;
	public float fDefAGCGain = 50.0f;
	public int nDelay = 150;
	public float fAECRatio = 10.0f;
	public boolean bConference = true;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls, so a
	 * field change is seen by every caller.
	 */
	public static GlobalSettings GetInstance()
	{
		if (instance == null)
			instance = new GlobalSettings();
		return instance;
	}
}
