/*
 * Loads a conference session's settings from the server on a background thread. doInBackground
 * first makes sure GlobalSettings.ProtocolType is known, probing the server over XML if it is
 * still -1. It then creates a fresh SessionProperty and has DoGet request start_conf and copy the
 * JSON reply into it, writing StudioID into GlobalSettings instead. SetHandler and SetContext must
 * both be called before execute, because DoGet reads error strings from the context and
 * onPostExecute posts what 10 to the handler. The caller then reads GetResult, GetError and the
 * public m_Session.
 */
package com.oblerex.acuconf9.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.oblerex.acuconf9.R;
import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.data.SessionProperty;
import com.oblerex.acuconf9.util.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GetSessionTask extends AsyncTask<String, Integer, Long> {
	
    private boolean m_bResult = false;
    private Handler m_handler = null;
    private Context m_context = null;
    private GlobalSettings m_Params = null;
    /**
     * Public so the handler can read the loaded session; it is null before the task runs and
     * replaced with a new object on each run.
     */
    public SessionProperty m_Session = null;
    /**
     * Set to the connection failure text at the start of DoGet and replaced only when RetCode is
     * not 1.
     */
    private String m_sError;
    
	@Override
	protected void onPreExecute() {
	} 
	
    @Override
	protected Long doInBackground(String... params) {
		String server = params[0];
		String sesid = params[1];

		// ProtocolType -1 marks it unknown; any other stored value is reused and no probe request
		// is sent.
		m_Params = GlobalSettings.GetInstance();
		//get protocol type
		if (m_Params.ProtocolType == -1) {
			m_Params.ProtocolType = GetProtocol(server, false);
			if (m_Params.ProtocolType == -1) {
				m_Params.ProtocolType = GetProtocol(server, true);
			}
			// Unlike CheckServerTask, a failed probe does not fail the task: the type falls back
			// to 0, meaning http, and DoGet still runs.
			if (m_Params.ProtocolType == -1)
				m_Params.ProtocolType = 0;
		}

		//get session information
		m_Session = new SessionProperty();
		m_Session.InitSession();
		
		m_Session.AcuManager = server;
		m_Session.SessionID = sesid;

		m_bResult = DoGet(server, sesid);
		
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
		Message msg = m_handler.obtainMessage();
		msg.what = 10;
		// No payload; the handler reads the outcome through GetResult and GetError.
		m_handler.sendMessage(msg);
	}

	public boolean GetResult() {
		return m_bResult;
	}
	public String GetError() {
		return m_sError;
	}

	/**
	 * get protocol type of the server
	 * 
	 * @param server: server address
	 * @param bSSL: protocol used for the request, http or https
	 * @return protocol type reported by the server, or -1 on failure
	 */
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
				e.printStackTrace();
			}
			try {
				db = dbf.newDocumentBuilder();
				Document dt = db.parse(input);
				Element element = dt.getDocumentElement();
				Node node = element.getFirstChild();
				// Only the root's direct children are scanned; the first RetCode with integer text
				// is returned, and non-numeric text is logged while the scan goes on.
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
			} finally {
				// Runs whether a RetCode was returned or parsing failed, so the stream is closed
				// on every path that received one.
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return -1;
	}

    public boolean DoGet(String server, String sesid) {
        String tx_url = "";
        // Only 3 selects https; the 0 set after a failed probe uses http.
        if (m_Params.ProtocolType == 3) {          //https
            tx_url += "https://";
        } else {
            tx_url += "http://";
        }
        tx_url += server;                  //protocol://server

        // This request goes to a different script path from the protocol probe.
        String checkURL = tx_url + "/arc/ci/default.php";        //add script file to url

        boolean bValid = false;
        tx_url = checkURL;
        // Preset so that a null response or unparsable JSON returns with the connection failure
        // message.
        m_sError = m_context.getString(R.string.connect_failed);
        m_bResult = false;

        String req_path = "";
        String retString = "";

        Hashtable<String, String> get_params = new Hashtable<String, String>();
        // functionid is sent as is; modulename carries the session ID encoded by the one-argument
        // URLEncoder.encode, which uses the platform default charset.
        get_params.put("functionid", "start_conf");
        get_params.put("modulename", URLEncoder.encode(sesid));

        req_path = Tools.paramsToString(get_params);
        retString = Tools.sendGetRequest(tx_url, req_path);
        if (null == retString) {                        //timeout or network error
            return m_bResult;
        }

        JSONParser parser = new JSONParser();
        // LinkedHashMap keeps keys in the order the server sent them, so the loop below sees them
        // in that order; arrays become LinkedLists.
        ContainerFactory containerFactory = new ContainerFactory() {
            public List creatArrayContainer() {
                return new LinkedList();
            }

            public java.util.Map createObjectContainer() {
                return new LinkedHashMap();
            }
        };

        try {
            java.util.Map json = (java.util.Map) parser.parse(retString, containerFactory);

            bValid = false;
            // Top-level keys match case-insensitively and keys other than RetCode and Room are
            // ignored. Because RetCode is checked where it appears, Room fields read before a
            // failing RetCode stay in m_Session.
            for (Iterator iter = json.entrySet().iterator(); iter.hasNext(); ) {
                java.util.Map.Entry item = (java.util.Map.Entry) iter.next();
                String key = (String) item.getKey();
                if (key.compareToIgnoreCase("RetCode") == 0) {
                    // json-simple parses JSON integers as Long. Any value other than 1 ends the
                    // call with the wrong_params message, e.g. {"RetCode":0} returns false.
                    Long value = (Long) item.getValue();
                    if (value != 1) {
                        m_sError = m_context.getString(R.string.wrong_params);
                        return false;
                    }

                    bValid = true;          //means no parse error happened, it is not the final result

                } else if (key.compareToIgnoreCase("Room") == 0) {
                    // Room is read as a JSON object; each known key is copied into its matching
                    // field and unknown keys are skipped.
                    java.util.Map json2 = (java.util.Map) item.getValue();
                    for (Iterator iter2 = json2.entrySet().iterator(); iter2.hasNext(); ) {
                        java.util.Map.Entry item2 = (java.util.Map.Entry) iter2.next();
                        key = (String) item2.getKey();
                        if (key.compareToIgnoreCase("Title") == 0) {
                            m_Session.Title = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("Description") == 0) {
                            m_Session.Description = (String) item2.getValue();

                        } else if (key.compareToIgnoreCase("UserName") == 0) {
                            m_Session.HostAccount = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("CompanyID") == 0) {
                            m_Session.Company = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("Version") == 0) {
                            m_Session.AMVersion = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("GatewayPort") == 0) {
                            m_Session.Port = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("MaxUser") == 0) {
                            m_Session.MaxParticipant = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("MaxSpeaker") == 0) {
                            m_Session.MaxSpeaker = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("MaxSpeed") == 0) {
                            m_Session.MaxSpeed = (String) item2.getValue();

                        } else if (key.compareToIgnoreCase("ConfMode") == 0) {
                            m_Session.ConfMode = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("StartMode") == 0) {
                            m_Session.StartMode = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("ConfQuality") == 0) {
                            m_Session.ConfQuality = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("QualityPower") == 0) {
                            m_Session.QualityPower = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("AllowAllRecord") == 0) {
                            m_Session.AllowRecording = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("AuthType") == 0) {
                            m_Session.AuthType = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("AuthValue") == 0) {
                            m_Session.AuthValue = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("AlreadyStarted") == 0) {
                            // AlreadyStarted, EncryptAV and IsModerator arrive as JSON numbers and
                            // are stored as decimal text, so 1 becomes "1"; the other fields are
                            // cast directly to strings.
                            Long value = (Long) item2.getValue();
                            m_Session.Active = String.valueOf(value);
                        } else if (key.compareToIgnoreCase("HDMode") == 0) {
                            m_Session.HDMode = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("FrameRatePower") == 0) {
                            m_Session.FrameRatePower = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("EncryptAV") == 0) {
                            Long value = (Long) item2.getValue();
                            m_Session.EncryptAV = String.valueOf(value);
                        } else if (key.compareToIgnoreCase("AutoAccept") == 0) {
                            m_Session.AutoAccept = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("StudioID") == 0) {
                            // StudioID is the only Room field written to the shared GlobalSettings
                            // instead of the session object.
                            m_Params.StudioID = (String) item2.getValue();
                        } else if (key.compareToIgnoreCase("IsModerator") == 0) {
                            Long value = (Long) item2.getValue();
                            m_Session.IsModerator = String.valueOf(value);

                        }
                    }
                }
            }

            // Success needs a RetCode of 1 somewhere in the reply; a reply holding only Room fills
            // the session but still returns false with the connection failure message.
            if (bValid == true) {
                m_bResult = true;
            }

        } catch (ParseException e) {
            // A malformed reply is only logged, and the method returns false with the connection
            // failure message.
            e.printStackTrace();
        }

        return m_bResult;
    }

}
