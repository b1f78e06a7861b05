/*
 * Holds one video frame's bytes with its index, user id, size, color space, speaker flag and user
 * name. Set copies the pixel buffer with clone, so the caller may reuse its array afterwards.
 * GetVideoData returns the held array itself, so changes through it reach this object. The user
 * name is set apart from Set and starts empty.
 */
package com.oblerex.acuconf9.service;

public class VideoData {

    private int m_index = 0;
	private int m_user_id = 0;
	private int m_width = 0;
	private int m_height = 0;
	private int m_len = 0;
	private int m_color_space = 0;
	private byte[] m_video_data_bytes = null; 
	private boolean m_is_active_speaker = false;
    private String m_user_name = "";
	
	public void Set(int index, int user_id, byte[] video_data_bytes, int len, int width, int height, int color_space, boolean is_active_speaker) {
        m_index = index;
		m_user_id = user_id;
        // On a null buffer, clone throws NullPointerException after index and user id have already
        // been updated; len is kept as given and not checked against the array size.
        m_video_data_bytes = video_data_bytes.clone();
		m_len = len;
		m_width = width;
		m_height = height;
		m_color_space = color_space;
		m_is_active_speaker = is_active_speaker;
	}

    public int GetIndex() {
        return m_index;
    }
	    
	public int GetWidth() {
		return m_width;
	}
	
	public int GetHeight() {
		return m_height;
	}
	
	public int GetColorSpace() {
		return m_color_space;
	}

    public byte[] GetVideoData() {
        return m_video_data_bytes;
    }

   	public int GetVideoDataLen() {
    	return m_len;
    }
	
    public int GetUserId() {
    	return m_user_id;
    }
    
    public void SetUserId(int user_id) {
    	m_user_id = user_id;
    }
	
    public boolean IsActiveSpeaker() {
    	return m_is_active_speaker;
    }

    public void SetUserName(String user_name) {
        m_user_name = user_name;
    }

    public String GetName() {
        return m_user_name;
    }
}
