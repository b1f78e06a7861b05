/*
 * Runs one lookup on a background thread: doInBackground posts the first progress stage, DoOPR
 * sends a GET request and walks the XML reply into m_result, and onPostExecute posts the final
 * message on the UI thread. SetHandler and SetContext must both be called before execute, since
 * onProgressUpdate, onPostExecute and DoOPR use the handler and context without null checks. The
 * task object holds the outcome, so callers keep a reference to it and read it once the final
 * message arrives.
 */
package com.oblerex.acuconf9.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.acuconf9.R;
import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.data.OPRResult;
import com.oblerex.acuconf9.data.ServerProperty;
import com.oblerex.acuconf9.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Asks the AcuManager params[0] which servers carry session params[2] of host params[1] and fills
 * m_result. Posts what=41 when it starts asking, 42 when the answer names a gateway and 40 when
 * done; read GetResult and GetError afterwards.
 */
public class OPRTask extends AsyncTask<String, Integer, Long> {

	/**
	 * Written on the background thread and read through GetResult; it is only meaningful once the
	 * what=40 message has arrived.
	 */
	private boolean m_bResult = false;
	private Handler m_handler = null;
	private Context m_context = null;
	/**
	 * Starts empty and is set to connect_failed before the request, so every failure up to the end
	 * of parsing reports that text; only the gateway check replaces it.
	 */
	private String m_sError = "";
	public OPRResult m_result = new OPRResult();

	@Override
	protected Long doInBackground(String... params) {
		String server = params[0];
		String hostid = params[1];
		String sesid = params[2];

		// publishProgress hands the value to onProgressUpdate on the UI thread, which forwards it
		// unchanged as msg.what.
		publishProgress(41);
		m_bResult = DoOPR(server, hostid, sesid);
		if (m_bResult)
			publishProgress(42);
		// The returned value is not used; the outcome travels through m_bResult.
		return 0L;
	}

	public void SetHandler(Handler handler) {
		m_handler = handler;
	}

	/**
	 * Required before execute: the error strings are read through it on the background thread.
	 */
	public void SetContext(Context context) {
		m_context = context;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Message msg = m_handler.obtainMessage();
		msg.what = values[0];
		m_handler.sendMessage(msg);
	}

	@Override
	protected void onPostExecute(Long result) {
		Message msg = m_handler.obtainMessage();
		msg.what = 40;
		m_handler.sendMessage(msg);
	}

	public boolean GetResult() {
		return m_bResult;
	}

	public String GetError() {
		return m_sError;
	}

	/**
	 * No answer reports connect_failed; an answer without RetCode 1 and a gateway address reports
	 * login_err_no_gateway.
	 */
	private boolean DoOPR(String server, String hostid, String sesid) {
		// ProtocolType 3 selects https, and any other value selects http; the server string is
		// appended as given, host and optional port included.
		String tx_url = (GlobalSettings.GetInstance().ProtocolType == 3) ? "https://" : "http://";
		tx_url += server;                  //protocol://server

		String checkURL = tx_url + "/oblerex-idm/v7/ci/default.asp";        //add script file to url
		Hashtable<String, String> get_params = new Hashtable<String, String>();
		try {
			get_params.put("functionid", "get_opr");
			get_params.put("hostid", URLEncoder.encode(hostid, "UTF-8"));
			get_params.put("modulename", URLEncoder.encode(sesid, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Set before sending so that a null stream and each parse exception below leave this error
		// in place.
		m_sError = m_context.getString(R.string.connect_failed);
		InputStream input = Tools.sendGetRequest2(checkURL, Tools.paramsToString(get_params));
		if (input == null)
			return false;

		String code = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				//refuse DTDs so external entities are never resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			Document dt = dbf.newDocumentBuilder().parse(input);
			Element element = dt.getDocumentElement();
			// Only the root element's direct children are read, and tag names match regardless of
			// case. Text nodes are named "#text", so they match nothing and are skipped, which
			// also makes the Element casts below hold. A repeated tag overwrites the earlier
			// value, except AS, which appends each occurrence. For example, a root holding RetCode
			// 1 and two AS elements yields code "1" and two entries in aslist.
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				String name = node.getNodeName();
				String value = node.getTextContent();
				if (name.compareToIgnoreCase("RetCode") == 0) {
					code = value;
				} else if (name.compareToIgnoreCase("Session") == 0) {
					m_result.session = value;
				} else if (name.compareToIgnoreCase("SessionStatus") == 0) {
					m_result.sesisonStatus = value;
				} else if (name.compareToIgnoreCase("AMStatus") == 0) {
					m_result.amstatus = value;
				} else if (name.compareToIgnoreCase("Prefix") == 0) {
					m_result.prefix = value;
				} else if (name.compareToIgnoreCase("MGWIP") == 0) {
					m_result.mgwip = value;
				} else if (name.compareToIgnoreCase("MIISIP") == 0) {
					m_result.miisip = value;
				} else if (name.compareToIgnoreCase("GWParam") == 0) {
					m_result.gwparam = value;
				} else if (name.compareToIgnoreCase("MyStream") == 0) {
					m_result.myStream = value;
				} else if (name.compareToIgnoreCase("AM") == 0) {
					m_result.am = GetServer((Element) node);
				} else if (name.compareToIgnoreCase("MAS") == 0) {
					m_result.mas = GetServer((Element) node);
				} else if (name.compareToIgnoreCase("AS") == 0) {
					m_result.aslist.add(GetServer((Element) node));
				}
			}
			input.close();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// Both conditions must hold for success. A reply with RetCode 1 but an empty MGWIP still
		// fails, with login_err_no_gateway, and so does any RetCode other than "1".
		if (!code.equals("1") || m_result.mgwip.isEmpty()) {
			m_sError = m_context.getString(R.string.login_err_no_gateway);
			return false;
		}
		return true;
	}

	/**
	 * A server element carries its fields as attributes; a missing attribute reads as "".
	 */
	private ServerProperty GetServer(Element node) {
		// Each attribute is copied as a string; no value is parsed or checked here.
		ServerProperty server = new ServerProperty();
		server.iisip = node.getAttribute("iisip");
		server.gwip = node.getAttribute("gwip");
		server.type = node.getAttribute("type");
		server.waittime = node.getAttribute("waittime");
		server.delaytime = node.getAttribute("delaytime");
		server.priority = node.getAttribute("priority");
		return server;
	}
}
