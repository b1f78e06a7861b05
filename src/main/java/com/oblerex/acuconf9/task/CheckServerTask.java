/*
 * Probes a server on a background thread for the protocol type it reports, stores that value in
 * GlobalSettings.ProtocolType and then signals a Handler with what 0. The caller must call
 * SetHandler before execute and read the outcome through GetResult once the message arrives. The
 * probe tries plain http first and https only if that fails.
 */
package com.oblerex.acuconf9.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CheckServerTask extends AsyncTask<String, Integer, Long> {
	
    private boolean m_bResult = false;
    private Handler m_handler = null;
    private Context m_context = null;
    private GlobalSettings m_Settings = null;

	@Override
	protected void onPreExecute() {
	} 
	
    @Override
	protected Long doInBackground(String... params) {
		String server = params[0];
		
		// The probe always runs and overwrites any stored ProtocolType, unlike GetSessionTask,
		// which probes only when the value is -1.
		m_Settings = GlobalSettings.GetInstance();
		//get protocol type
		m_Settings.ProtocolType = GetProtocol(server, false);
		if (m_Settings.ProtocolType == -1) {
			m_Settings.ProtocolType = GetProtocol(server, true);
		}
		// If both probes fail, ProtocolType is reset to 0, so later URL builders use http, and the
		// result flag records the failure.
		if (m_Settings.ProtocolType == -1) {
			m_Settings.ProtocolType = 0;
			m_bResult = false;
		}
		else {
			m_bResult = true;
		}

		// The Long return carries nothing; the outcome is kept in m_bResult.
		return 0L;
	}
	
	public void SetHandler(Handler handler) {
		m_handler = handler;
	}
		
	public void SetContext(Context context) {
		m_context = context;
	}	

	@Override
	protected void onPostExecute(Long result) {
		// The message has no payload; m_bResult is written in doInBackground, so GetResult already
		// reflects the probe when the handler receives it.
		Message msg = m_handler.obtainMessage();
		msg.what = 0;
		m_handler.sendMessage(msg);
	}

	public boolean GetResult() {
		return m_bResult;
	}

	/**
	 * get protocol type of the server
	 * 
	 * @param server: server address
	 * @param bSSL: protocol used for the request, http or https
	 * @return protocol type reported by the server, or -1 on failure
	 */
	private int GetProtocol(String server, boolean bSSL) {
		String tx_url = "";
		if (bSSL) {
			tx_url += "https://";
		} else {
			tx_url = "http://";
		}
		tx_url += server;                  //protocol://server
		
		String checkURL = tx_url + "/oblerex-idm/v7/ci/default.asp";        //add script file to url
        String req_path = "functionid=get_protocol_type";
		InputStream input = Tools.sendGetRequest2(checkURL, req_path);
		if (input != null) {
			//parse xml
			DocumentBuilder db = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			try {
				//refuse DTDs so external entities are never resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			try {
				db = dbf.newDocumentBuilder();
				Document dt = db.parse(input);
				Element element = dt.getDocumentElement();
				Node node = element.getFirstChild();
				// Only the root's direct children are scanned, and the first RetCode with integer
				// text is returned; non-numeric text is logged and later siblings are still
				// checked.
				while (node != null) {
					String node_name = node.getNodeName();
					if (node_name.compareToIgnoreCase("RetCode") == 0) {        //return code
						String sCode = node.getTextContent();
						try {
							return Integer.parseInt(sCode);
							
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} 
					node = node.getNextSibling();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when no stream comes back, parsing fails or no numeric RetCode is found.
		return -1;
	}
}
