/*
 * Holds a conference session's settings as public fields, most of them strings. The constructor
 * only creates the Groups list, so InitSession must be called to give the other fields defaults;
 * until then they are null and Auth is 0.
 */
package com.oblerex.acuconf9.data;

import java.util.ArrayList;
import java.util.List;

public class SessionProperty {

	public String AcuManager;
	public String AMVersion;
	public String Port;
	public String GuestID;
	public String GuestAccount;
	public String GuestCompany;
	public String GuestPassword;
	public String HostID;
	public String Company;
	public String HostAccount;
	public String SessionID;
	public String SessionType;
	public String AuthType;
	public String AuthValue;
	public int	  Auth;
	public String AccessCode;
	public List<String> Groups;
	public String Title;
	public String Description;
	public String MaxParticipant;
	public String MaxSpeaker;
	public String MaxSpeed;
	public String StartMode;
	public String ConfMode;
	public String VBRMode;
	public String ConfQuality;
	public String QualityPower;
	public String AllowRecording;
	public String IsModerator;
	public String AutoAccept;
	public String HDMode;
	public String FrameRatePower;
	public String EncryptAV;
	public String Active;	
		
	/**
	 * Groups is created once here so that InitSession can clear it in place; the same list object
	 * survives every reset.
	 */
	public SessionProperty()
	{
		Groups = new ArrayList<String>();
	}
	
	/**
	 * Resets every field except the list reference to its default, with numeric settings kept as
	 * digit strings such as Port "7350" and MaxSpeed "4096". It can be called again to reuse the
	 * object for another session.
	 */
	public void InitSession()
	{
		AcuManager = "";
		AMVersion = "8";
		Port = "7350";
		GuestID = "";
		GuestAccount = "";
		GuestCompany = "";
		GuestPassword = "";
		HostID = "";
		Company = "";
		HostAccount = "";
		SessionID = "";
		SessionType = "";
		AuthType = "public";
		AuthValue = "";
		Auth = 0;
		AccessCode = "";
		Groups.clear();
		Title = "";
		Description = "";
		MaxParticipant = "0";
		MaxSpeaker = "0";
		MaxSpeed = "4096";
		StartMode = "1";
		ConfMode = "0";
		VBRMode = "0";
		ConfQuality = "0";
		QualityPower = "0";
		AllowRecording = "0";
		IsModerator = "0";
		AutoAccept = "0";
		HDMode = "0";
		FrameRatePower = "0";
		EncryptAV = "0";
		Active = "0";
	}
}
