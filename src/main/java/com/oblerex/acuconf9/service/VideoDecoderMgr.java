/*
 * Keeps one ConfVideoDecoder per user id and routes each frame to the decoder for its user,
 * creating that decoder on first use. Release asks every stored decoder to release its codec but
 * leaves the entries in the map.
 */
package com.oblerex.acuconf9.service;

import android.util.SparseArray;

public class VideoDecoderMgr {
	
	private SparseArray<ConfVideoDecoder> mDecoderMap = null;
	public VideoDecoderMgr()
	{
        mDecoderMap = new SparseArray<ConfVideoDecoder>(4);
	}
	
	public void Decode(byte[] data, int offset, int lenth, boolean is_key_frame, int width, int height, int user_id,
                       int colorfmt, ConferenceMediator mediator) {
		// SparseArray.get returns null for a user id not seen before, which triggers creation.
		ConfVideoDecoder decoder = mDecoderMap.get(user_id);
		if (decoder == null) {
			CreateDecoder(user_id);
			decoder = mDecoderMap.get(user_id);
		}

        decoder.offerDecoder(data, width, height, is_key_frame, colorfmt, user_id, 0, mediator);
	}
	
	public void Release() {
        int nSize = mDecoderMap.size();
        for (int i = 0; i < nSize; i++) {
            ConfVideoDecoder decoder = mDecoderMap.valueAt(i);
            decoder.releaseCodec();
        }
	}

   	protected void CreateDecoder(int user_id) {
   		mDecoderMap.put(user_id, new ConfVideoDecoder());
   	}
}
