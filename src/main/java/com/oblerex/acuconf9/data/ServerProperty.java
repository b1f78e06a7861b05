/*
 * Plain holder of one server's addresses and timing fields, each string preset to a default.
 */
package com.oblerex.acuconf9.data;

public class ServerProperty {

	public String iisip;
	public String gwip;
	public String type;
	public String waittime; 
	public String delaytime;  
	public String priority;

	public ServerProperty()
	{
		iisip = "";
		gwip = "";
		type = "am";
		waittime = "0";
		delaytime = "0";
		priority = "0";
	}
}
