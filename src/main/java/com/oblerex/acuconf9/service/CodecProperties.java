/*
 * Picks an H.264 (video/avc) codec and the YUV color format to feed it or read it with.
 * getCodecProperties walks the platform codec list for a hardware encoder or decoder that offers a
 * format from mSupportedColorList, and wraps its name and that format in an immutable
 * CodecProperties. When software is requested, or no hardware codec fits, it returns the Google
 * software H.264 codec with planar YUV420 instead. Callers then read codecName and colorFormat,
 * and isGoogleSwCodec tells whether the chosen codec is a software one.
 */
package com.oblerex.acuconf9.service;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

public class CodecProperties {
    protected static final String TAG = "CodecDetect";
    
    private static final String VIDEO_MIME = "video/avc";// MIME Type
    
    /**
     * A name starting with this prefix marks a software codec; the prefix drives both the skip in
     * the hardware scan and isGoogleSwCodec.
     */
    private static final String OMX_SW_CODEC_PREFIX = "OMX.google";

    private static final String SW_ENCODER_NAME = "OMX.google.h264.encoder";
    
    private static final String SW_DECODER_NAME = "OMX.google.h264.decoder";
    
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;
    
    /**
     * The order sets preference within one codec: the outer matching loop walks this list, so
     * planar YUV420 wins over semi-planar when a codec offers both.
     */
    private static final int[] mSupportedColorList = {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
        MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
        COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m
    };
    
    // Whether this is one of Google's software codecs.
    public boolean isGoogleSwCodec() {
        return codecName.startsWith(OMX_SW_CODEC_PREFIX);
    }

    public final String codecName; // OpenMax video codec name, e.g. OMX.TI.DUCATI1.VIDEO.H264E.
    public final int colorFormat; // Color format supported by codec.

    /**
     * Package-private, so code outside this package gets instances only through
     * getCodecProperties.
     */
    CodecProperties(String codecName, int colorFormat) {
        this.codecName = codecName;
        this.colorFormat = colorFormat;
    }

    /**
     * isEncoder selects encoders or decoders, and isSWCodec true skips the scan entirely. Codecs
     * are tried in platform list order and the first hardware match is returned, so an earlier
     * codec wins even when a later one offers a more preferred color format.
     */
    public static CodecProperties getCodecProperties(boolean isEncoder, boolean isSWCodec)
            throws Exception {
        if (!isSWCodec)
        {
            for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (isEncoder != info.isEncoder()) {
                    continue;
                }
                Log.v(TAG, info.getName());
                
                // Skip software codecs
                if (info.getName().startsWith(OMX_SW_CODEC_PREFIX))
                    continue;
  
                for (String mime:info.getSupportedTypes())
                {
	                if (!mime.equalsIgnoreCase(VIDEO_MIME)) {
	                    continue;
	                }
	                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(VIDEO_MIME);
	                Log.v(TAG, "Found candidate codec " + info.getName());
	                
	    	        for (int colorFormat: capabilities.colorFormats)
	    	        	Log.v(TAG, "   Color: 0x"+ Integer.toHexString(colorFormat));
	    	        
	                boolean foundSupportedColor = false;
	                for (int supportedColorFormat : mSupportedColorList) {
	                    for (int codecColorFormat : capabilities.colorFormats) {
	                        if (codecColorFormat == supportedColorFormat) {
	                            foundSupportedColor = true;
	                            
	
	                            CodecProperties ret = new CodecProperties(info.getName(),codecColorFormat);
	                            Log.v(TAG, "Found target codec " + ret.codecName + ". Color: 0x" +
		                                    Integer.toHexString(codecColorFormat));
	                            return ret;
	                        }
	                    }
	                }
	                // A hardware candidate that lists video/avc but none of the supported formats is
	                // passed over; the search goes on with the later codecs.
	                if (!foundSupportedColor) {
	                	break;
	                }
                }
            }
        }
        Log.v(TAG, "Use SW VP8 codec");
        // Reached when isSWCodec is true, when the platform lists no codecs, or when no hardware
        // codec offers video/avc with a supported color format.
        return isEncoder ? new CodecProperties(SW_ENCODER_NAME, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) 
        				 : new CodecProperties(SW_DECODER_NAME, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
    }
}
