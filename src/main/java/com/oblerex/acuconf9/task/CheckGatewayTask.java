/*
 * Asks the server's check_gateway function about a gateway address on a background thread and
 * reports the outcome to a Handler. doInBackground calls doCheck, which builds the request from
 * the session, the OPRResult and the protocol and server held in the GlobalSettings singleton.
 * onPostExecute then posts a message with what 1 and arg1 set to 1 on success or 0 on failure.
 * GetProtocol is a separate helper that asks the server for its protocol type and reads the reply
 * as XML.
 */
package com.oblerex.acuconf9.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.data.OPRResult;
import com.oblerex.acuconf9.data.SessionProperty;
import com.oblerex.acuconf9.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The Boolean result is true whenever Tools.sendGetRequest returns a non-null string; the reply
 * body itself is never inspected.
 */
public class CheckGatewayTask extends AsyncTask<String, Integer, Boolean> {
    private Handler mHandler;
    private OPRResult m_opr_result;
    private SessionProperty m_session;
    private GlobalSettings m_Params;

    public CheckGatewayTask(Handler handler, SessionProperty session, OPRResult result) {
        super();
        mHandler = handler;
        m_session = session;
        m_opr_result = result;
        // Only the reference is kept here; ProtocolType and Server are read later, when doCheck
        // runs.
        m_Params = GlobalSettings.GetInstance();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String server = params[0];
        return doCheck();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Message msg = Message.obtain();
        // The receiving handler must check what == 1 and then read arg1; mHandler is used without
        // a null check, so it must be non-null.
        msg.arg1 = result ? 1 : 0;
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    protected boolean doCheck() {
        String tx_url = "";
        // ProtocolType 3 selects https; any other value, including the 0 left after a failed
        // probe, falls back to http.
        if (m_Params.ProtocolType == 3) {          //https
            tx_url += "https://";
        } else {
            tx_url = "http://";
        }
        tx_url += m_Params.Server;                  //protocol://server

        String checkURL = tx_url + "/oblerex-idm/v7/ci/default.asp";        //add script file to url
        String req_path;
        Hashtable<String, String> get_params = new Hashtable<String, String>();

        try {
            get_params.put("functionid", URLEncoder.encode("check_gateway", "UTF-8"));
            get_params.put("modulename", URLEncoder.encode(m_session.SessionID, "UTF-8"));
            // When the result's prefix is exactly "+", myStream is sent as the gateway address,
            // otherwise mgwip; the same value keys the getIIS lookup below.
            String gwip = "+".equals(m_opr_result.prefix) ? m_opr_result.myStream : m_opr_result.mgwip;
            get_params.put("gatewayip", URLEncoder.encode(gwip, "UTF-8"));
            String iis_ip = m_opr_result.getIIS(gwip);
            // An empty lookup result falls back to miisip.
            if (iis_ip.isEmpty()) iis_ip = m_opr_result.miisip;
            get_params.put("iisip", URLEncoder.encode(iis_ip, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        req_path = Tools.paramsToString(get_params);

        String curRet = Tools.sendGetRequest(checkURL, req_path);
        // Only null counts as failure, so any returned string, whatever its content, yields true.
        return curRet != null;
    }

    private int GetProtocol(String server, boolean bSSL) {
        // An empty server returns -1 without sending a request.
        if (server.isEmpty())
            return -1;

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
                // If the parser does not support this feature, the error is only logged and
                // parsing proceeds with default settings.
                e.printStackTrace();
            }
            try {
                db = dbf.newDocumentBuilder();
                Document dt = db.parse(input);
                Element element = dt.getDocumentElement();
                Node node = element.getFirstChild();
                // Only direct children of the root element are scanned. The first RetCode whose
                // text parses as an integer is returned, e.g. <RetCode>3</RetCode> gives 3, which
                // doCheck treats as https. Non-numeric text is logged and the scan moves on.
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

        // -1 covers no response, unparsable XML and a missing or non-numeric RetCode alike.
        return -1;
    }

}
