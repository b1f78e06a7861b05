/*
 * Collects server and session details as public fields, with every field preset so that readers
 * see empty or default values instead of null. getIIS looks up an iisip in aslist by gateway
 * address.
 */
package com.oblerex.acuconf9.data;

import java.util.ArrayList;
import java.util.List;

public class OPRResult {
	
	public ServerProperty am;
	public ServerProperty mas;
	public List<ServerProperty> aslist;
	
	public String session;
	public String sesisonStatus;
	public String amstatus;
	public String prefix;
	public String mgwip;
	public String miisip;
	public String gwparam;	
	public String myStream;
	
	public OPRResult()
	{
		am = new ServerProperty();
		mas = new ServerProperty();
		aslist = new ArrayList<ServerProperty>();
		
		session = "";
		sesisonStatus = "0";
		amstatus = "0";
		prefix = "-";
		mgwip = "";
		miisip = "";
		gwparam = "";
		myStream = "";
	}
	
	/**
	 * Returns the iisip of the first entry whose gwip matches, where the reference test also lets
	 * two nulls match; an empty list or no match gives an empty string.
	 */
	public String getIIS(String gwip)
	{
	    if(aslist.isEmpty())
	        return "";
		for(ServerProperty item: aslist)
		{
			if(item.gwip == gwip || (item.gwip != null && item.gwip.equals(gwip)))
			{
				return item.iisip;
			}
		}
		
		return "";
		
	}
	
}
