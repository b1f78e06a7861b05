/*
 * Chooses encoder settings for outgoing video and records whether AVC hardware coding may be used.
 * Callers get a VideoProperty (size, bitrate, frame rate, key-frame interval) from one of two
 * getVideoProp overloads. They may reshape it with To16_9_AspectRatio or derive single values with
 * the getXxxByVideoSize helpers. Static flags set through EnableEncoding and EnableDecoding gate
 * the hardware scans, and the encoding flag also decides whether the view-based 960x544 presets
 * and some To16_9_AspectRatio results are chosen. Codec names found by a scan are kept in static
 * fields that start empty.
 */
package com.oblerex.acuconf9.service;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

public class VideoConfig
{
    /**
     * Plain holder for one set of encoder parameters; kbps is a bitrate and
     * i_frame_interval_second a time in seconds, not a frame count. Being a non-static inner
     * class, every instance must be built through a VideoConfig instance, as the factories below
     * do.
     */
    public class VideoProperty
    {
        public int width;
        public int height;
        public int kbps;
        public int frame_per_second;
        public int i_frame_interval_second;
    }

    /**
     * Resolution types 0 to 4 each hand the fresh vProp to one helper class, which fills it in
     * place according to the view id and returns it. Any other type, negatives included, falls
     * through to 640x360 at 256 kbps, 30 fps, with a key frame every 2 s.
     */
    public static VideoProperty getVideoProp(int view_id, int video_res_type) {
        // VideoProperty is an inner class, so an enclosing VideoConfig must exist to construct it;
        // that outer instance serves no other purpose here.
        VideoProperty vProp = (new VideoConfig()).new VideoProperty();

        if (0 == video_res_type) {
            return new LowVideoQualityProp(view_id, vProp).invoke();
        } else if (1 == video_res_type) {
            return new StdVideoQualityProp(view_id, vProp).invoke();
        } else if (2 == video_res_type) {
            return new BetterVideoQualityProp(view_id, vProp).invoke();
        } else if (3 == video_res_type) {
            return new HDVideoQualityProp(view_id, vProp).invoke();
        } else if (4 == video_res_type) {
            return new HD1080VideoProp(view_id, vProp).invoke();
        }

        vProp.width = 640;
        vProp.height = 360;
        vProp.kbps = 256;
        vProp.frame_per_second = 30;
        vProp.i_frame_interval_second = 2;

        return vProp;
    }

    /**
     * Picks one of three fixed presets from the two flags. Both true gives 1280x720 at 2048 kbps
     * with a 5 s key-frame interval. Exactly one true gives 640x480 at 384 kbps, and neither gives
     * 320x240 at 128 kbps.
     */
    public static VideoProperty getVideoProp(boolean is_want_better_quality, boolean is_want_larger_size) {
        int width = 320;
        int height = 240;
        int kbps = 128;
        int frame_per_second = 30;
        int i_frame_interval_second = 2;

        VideoProperty vProp = (new VideoConfig()).new VideoProperty();

        // While the dynamic-size flag is set, both preference flags are ignored and the 1280x720
        // preset is returned.
        if (mIsDynamicChangeVideoSize) {
            vProp.width = 1280;
            vProp.height = 720;
            vProp.kbps = 1024 * 2;
            vProp.frame_per_second = 30;
            vProp.i_frame_interval_second = 5;
            return vProp;
        }

        if (is_want_better_quality) {
            if (is_want_larger_size) {
                vProp.width = 1280;
                vProp.height = 720;
                vProp.kbps = 1024 * 2;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 5;
                return vProp;
            }

            vProp.width = 640;
            vProp.height = 480;
            vProp.kbps = 384;
            vProp.frame_per_second = 30;
            vProp.i_frame_interval_second = 2;

            return vProp;
        }

        if (is_want_larger_size) {
            vProp.width = 640;
            vProp.height = 480;
            vProp.kbps = 384;
            vProp.frame_per_second = 30;
            vProp.i_frame_interval_second = 2;
            return vProp;
        }

        vProp.width = width;
        vProp.height = height;
        vProp.kbps = kbps;
        vProp.frame_per_second = frame_per_second;
        vProp.i_frame_interval_second = i_frame_interval_second;


        return vProp;
    }

    /**
     * Returns a new VideoProperty and never changes old, which must not be null. Bitrate, frame
     * rate and key-frame interval are copied from old except in the degrade case. 320x240 becomes
     * 320x180, 640x480 becomes 640x360 and 1280x720 becomes 960x544. Other sizes pass through
     * unchanged unless the degrade rule below applies.
     */
    public static VideoProperty To16_9_AspectRatio(VideoProperty old) {
        VideoProperty vProp = (new VideoConfig()).new VideoProperty();

        if (old.width == 320 && old.height == 240) {
            vProp.width = 320;
            vProp.height = 180;
            vProp.kbps = old.kbps;
            vProp.frame_per_second = old.frame_per_second;
            vProp.i_frame_interval_second = old.i_frame_interval_second;

            return vProp;
        }

        if (old.width == 640 && old.height == 480) {
            vProp.width = 640;
            vProp.height = 360;
            vProp.kbps = old.kbps;
            vProp.frame_per_second = old.frame_per_second;
            vProp.i_frame_interval_second = old.i_frame_interval_second;

            return vProp;
        }

        // 960 and 544 are both multiples of 16; the pair is close to, but not exactly, 16:9.
        if (old.width == 1280 && old.height == 720) {
            vProp.width = 960;
            vProp.height = 544;
            vProp.kbps = old.kbps;
            vProp.frame_per_second = old.frame_per_second;
            vProp.i_frame_interval_second = old.i_frame_interval_second;

            return vProp;
        }

        // Only sizes not matched above reach here. For example, 1920x1080 with hardware encoding
        // off is replaced by 640x360 at 384 kbps and 30 fps, while with it on the size and rates
        // pass through unchanged.
        if (!isHardwareEncodeEnabled()) {
            if (old.width >= 1280 || old.height >= 720) {   // large HD, degrade it.
                vProp.width = 640;
                vProp.height = 360;
                vProp.kbps = 384;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;

                return vProp;
            }
        }
        vProp.width = old.width;
        vProp.height = old.height;
        vProp.kbps = old.kbps;
        vProp.frame_per_second = old.frame_per_second;
        vProp.i_frame_interval_second = old.i_frame_interval_second;

        return vProp;
    }

    private final static String AVC_MIME_TYPE = "video/avc";
    /**
     * Written only when isSupportHardwareDecode finds a match; a failed scan leaves the previous
     * value.
     */
    private static String DECODER_NAME = "";
    /**
     * Written only when isSupportHardwareEncode finds a match; a failed scan leaves the previous
     * value.
     */
    private static String ENCODER_NAME = "";
    /**
     * Gates isSupportHardwareEncode, the 960x544 view presets and the degrade rule in
     * To16_9_AspectRatio; false until EnableEncoding(true).
     */
    private static boolean mIsEncodingEnabled = false;
    /**
     * Gates isSupportHardwareDecode; false until EnableDecoding(true).
     */
    private static boolean mIsDecodingEnabled = false;
    /**
     * Starts true and changes only through EnablePreviewSize.
     */
    private static boolean mIsSupportedPreviewSize = true;
    private static boolean mIsDynamicChangeVideoSize = false;
    /**
     * Accepted YUV 4:2:0 layouts, looked up by position. The decoder scan accepts entries 0 to 2
     * and the encoder scan entries 0, 2 and 5, so reordering this array changes which codecs
     * qualify.
     */
    private static final int[] supportedColorList = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
    };

    /**
     * Lowercases the build manufacturer string and tests for a substring, so any manufacturer name
     * containing the literal matches, whatever its case.
     */
    public static boolean isSamsungDevice() {
        boolean isSamsungDev = false;
        String manufacturer = android.os.Build.MANUFACTURER;
        manufacturer = manufacturer.toLowerCase();
        if (manufacturer.contains("samsung")) {
            isSamsungDev = true;
        }
        return isSamsungDev;
    }

    public static boolean isSupportPreviwSize() {
        return mIsSupportedPreviewSize;
    }

    public static String GetEncoderName() {
        return ENCODER_NAME;
    }

    public static String GetDecoderName() {
        return DECODER_NAME;
    }

    public static boolean isHardwareEncodeEnabled() {
        return mIsEncodingEnabled;
    }

    /**
     * Must be called with true before isSupportHardwareEncode will scan at all; it also changes
     * which presets getVideoProp and To16_9_AspectRatio return.
     */
    public static void EnableEncoding(boolean isEnabled) {
        mIsEncodingEnabled = isEnabled;
    }

    public static void EnableDecoding(boolean isEnabled) {
        mIsDecodingEnabled = isEnabled;
    }

    public static boolean IsSupportDynamicVideoSize() {
        return mIsDynamicChangeVideoSize;
    }

    ////////////// check whether support hardware decode or not ///////////////

    public static boolean isSupportHardwareDecode() {
        // Until EnableDecoding(true) has been called this returns false without querying
        // MediaCodecList.
        if (!mIsDecodingEnabled) {
            return false;
        }

        boolean ret = false;
        // MediaCodecList with getCodecCount and getCodecInfoAt needs API 16 (JELLY_BEAN), so older
        // devices get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return ret;
        }

        // Look for a hardware decoder.
        int numCodecs = MediaCodecList.getCodecCount();

        // Walks the registered codecs in list order and stops at the first decoder that lists
        // video/avc and offers planar, packed planar or semi-planar YUV. That codec's name is
        // stored in DECODER_NAME. If none qualifies, false is returned.
        for (int codecCount = 0; codecCount < numCodecs; codecCount++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecCount);

            if (codecInfo.isEncoder()) {
                continue;
            }

            // Get match MIME type codec information.
            String codecName = null;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(VideoConfig.AVC_MIME_TYPE)) {
                    codecName = codecInfo.getName();
                    break;
                }
            }
            if (codecName == null) {
                continue;

            }

            MediaCodecInfo.CodecCapabilities capabilities =
                    codecInfo.getCapabilitiesForType(VideoConfig.AVC_MIME_TYPE);
            // Logs every offered color format in hex for diagnosis; it has no effect on the
            // result.
            for (int cPixelFormat: capabilities.colorFormats) {
                Log.d("DECODE detect", "  Color: 0x" + Integer.toHexString(cPixelFormat));
            }

            // Look for supported color format.
            for (int cPixelFormat : capabilities.colorFormats) {
                if (cPixelFormat == supportedColorList[0] || cPixelFormat == supportedColorList[1] ||
                        cPixelFormat == supportedColorList[2]) {
                    DECODER_NAME = codecName;
                    return true;
                }
            }
        }

        return ret;
    }

    //////////////// check whether support hardware encode or not ///////////////
    public static boolean isSupportHardwareEncode() {
        // Same enable-flag and API-level gates as the decoder scan, using the encoding flag
        // instead.
        if (!mIsEncodingEnabled) {
            return false;
        }

        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return ret;
        }

        // Look for a hardware encoder.
        int numCodecs = MediaCodecList.getCodecCount();

        // The first encoder listing video/avc that offers planar, semi-planar or the entry-5
        // packed semi-planar format wins, and its name goes to ENCODER_NAME.
        for (int codecCount = 0; codecCount < numCodecs; ++codecCount) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecCount);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            // Get match MIME type codec information.
            String codecName = null;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(VideoConfig.AVC_MIME_TYPE)) {
                    codecName = codecInfo.getName();
                    break;
                }
            }
            if (codecName == null) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities capabilities =
                    codecInfo.getCapabilitiesForType(VideoConfig.AVC_MIME_TYPE);
            for (int cPixelFormat: capabilities.colorFormats) {
                Log.d("encode detect", "   Color: 0x" + Integer.toHexString(cPixelFormat));
            }

            // Look for supported color format.
            for (int cPixelFormat : capabilities.colorFormats) {
                if (cPixelFormat == supportedColorList[0] || cPixelFormat == supportedColorList[2] ||
                        cPixelFormat == supportedColorList[5]) {
                    ENCODER_NAME = codecName;
                    return true;
                }
            }
        }

        return ret;
    }

    public static void EnablePreviewSize(boolean is_enable) {
        mIsSupportedPreviewSize = is_enable;
    }

    /**
     * With better quality the result is 30 fps, except when both sides are below 320x240, which
     * gives 15. Without it the result is 15, except when exactly one side falls below 320 wide or
     * 240 high. For example, 400x200 fails the first two tests and the third (400 is not below
     * 320), so it reaches the else branch and gets 30.
     */
    public static int getFrameRateByVideoSize(int width, int height, boolean is_want_better_quality, boolean is_want_larger_size) {
        int frame_per_second = 30;
        if (is_want_better_quality) {
            if (width >= 640 && height >=480) {
                frame_per_second = 30;
            } else if (width >= 320 && height >= 240 ) {
                frame_per_second = 30;
            } else if (width < 320 && height < 240) {
                frame_per_second = 15;
            } else {
                frame_per_second = 30;
            }
        } else {
            if (width >= 640 && height >=480) {
                frame_per_second = 15;
            } else if (width >= 320 && height >= 240 ) {
                frame_per_second = 15;
            } else if (width < 320 && height < 240) {
                frame_per_second = 15;
            } else {
                frame_per_second = 30;
            }
        }

        return frame_per_second;
    }

    /**
     * Every branch assigns 2, so the result is 2 seconds for any frame rate.
     */
    public static int getIFrameIntervalSecond(int frame_per_second) {
        int i_frame_interval_second = 2;
        if (frame_per_second >= 30) {
            i_frame_interval_second = 2;
        } else if (frame_per_second < 30) {
            i_frame_interval_second = 2;
        }

        return i_frame_interval_second;
    }


    /**
     * With better quality, at least 1920x1080 gives 2048 and at least 1280x720 gives 1024. At
     * least 640x480 gives 512 when a larger size is wanted, else 256. At least 320x240, or both
     * sides smaller, gives 128, and a mixed size such as 400x200 gives 256. Each test needs both
     * sides, so 1920x720 lands in the 1024 band. Without better quality the result is 256 for any
     * size.
     */
    public static int getKbpsByVideoSize(int width, int height, boolean is_want_better_quality, boolean is_want_larger_size) {
        int kbps = 256;
        if (is_want_better_quality) {
            if (width >= 1920 && height >=1080) {
                kbps = 1024 * 2;
            } else if (width >= 1280 && height >= 720 ) {
                kbps = 1024;
            } else if (width >= 640 && height >=480) {
                if (is_want_larger_size) {
                    kbps = 512;
                } else {
                    kbps = 256;
                }
            } else if (width >= 320 && height >= 240 ) {
                if (is_want_larger_size) {
                    kbps = 128;
                } else {
                    kbps = 128;
                }

            } else if (width < 320 && height < 240) {
                kbps = 128;
            } else {
                kbps = 256;
            }
        } else {
            kbps = 256;
        }

        return kbps;
    }

    /**
     * View id 6 gets 640x360 at 256 kbps and every other view 320x180 at 128 kbps, all at 30 fps
     * with a 2 s key-frame interval.
     */
    private static class LowVideoQualityProp {
        private int view_id;
        private VideoProperty vProp;

        public LowVideoQualityProp(int view_id, VideoProperty vProp) {
            this.view_id = view_id;
            this.vProp = vProp;
        }

        public VideoProperty invoke() {
            if (6 == view_id) {
                vProp.width = 640;
                vProp.height = 360;
                vProp.kbps = 256;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            } else {
                vProp.width = 320;
                vProp.height = 180;
                vProp.kbps = 128;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            }
            return vProp;
        }
    }

    /**
     * View 6 with hardware encoding enabled gets 960x544 at 1024 kbps. Otherwise views 6 and 7 get
     * 640x360 at 256 kbps and the rest 320x180 at 128 kbps.
     */
    private static class StdVideoQualityProp {
        private int view_id;
        private VideoProperty vProp;

        public StdVideoQualityProp(int view_id, VideoProperty vProp) {
            this.view_id = view_id;
            this.vProp = vProp;
        }

        public VideoProperty invoke() {
            if (6 == view_id && VideoConfig.isHardwareEncodeEnabled()) {
                vProp.width = 960;
                vProp.height = 544;
                vProp.kbps = 1024;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            } else {
                if (6 == view_id || 7 == view_id) {
                    vProp.width = 640;
                    vProp.height = 360;
                    vProp.kbps = 256;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                } else {
                    vProp.width = 320;
                    vProp.height = 180;
                    vProp.kbps = 128;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                }
            }
            return vProp;
        }
    }

    /**
     * Same choices as StdVideoQualityProp, except that view 5 also joins the 640x360 group.
     */
    private static class BetterVideoQualityProp {
        private int view_id;
        private VideoProperty vProp;

        public BetterVideoQualityProp(int view_id, VideoProperty vProp) {
            this.view_id = view_id;
            this.vProp = vProp;
        }

        public VideoProperty invoke() {
            if (6 == view_id && VideoConfig.isHardwareEncodeEnabled()) {
                vProp.width = 960;
                vProp.height = 544;
                vProp.kbps = 1024;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            } else {
                if (6 == view_id || 5 == view_id || 7 == view_id) {
                    vProp.width = 640;
                    vProp.height = 360;
                    vProp.kbps = 256;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                } else {
                    vProp.width = 320;
                    vProp.height = 180;
                    vProp.kbps = 128;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                }
            }

            return vProp;
        }
    }

    /**
     * The hardware-encoded 960x544 preset covers views 6 and 7. Without it, views 3, 5, 6, 7, 8
     * and 14 get 640x360 and all others 320x180.
     */
    private static class HDVideoQualityProp {
        private int view_id;
        private VideoProperty vProp;

        public HDVideoQualityProp(int view_id, VideoProperty vProp) {
            this.view_id = view_id;
            this.vProp = vProp;
        }

        public VideoProperty invoke() {
            if ((6 == view_id || 7 == view_id) && VideoConfig.isHardwareEncodeEnabled()) {
                vProp.width = 960;
                vProp.height = 544;
                vProp.kbps = 1024;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            } else {
                if (6 == view_id || 7 == view_id || 5 == view_id || 8 == view_id ||
                        14 == view_id || 3 == view_id) {
                    vProp.width = 640;
                    vProp.height = 360;
                    vProp.kbps = 256;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                } else {
                    vProp.width = 320;
                    vProp.height = 180;
                    vProp.kbps = 128 ;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                }
            }

            return vProp;
        }
    }

    /**
     * Like HDVideoQualityProp, except that view 5 also qualifies for 960x544 when hardware
     * encoding is enabled.
     */
    private static class HD1080VideoProp {
        private int view_id;
        private VideoProperty vProp;

        public HD1080VideoProp(int view_id, VideoProperty vProp) {
            this.view_id = view_id;
            this.vProp = vProp;
        }

        public VideoProperty invoke() {
            if ((6 == view_id || 7 == view_id || 5 == view_id) &&
                    VideoConfig.isHardwareEncodeEnabled()) {
                vProp.width = 960;
                vProp.height = 544;
                vProp.kbps = 1024;
                vProp.frame_per_second = 30;
                vProp.i_frame_interval_second = 2;
            } else {
                if (6 == view_id || 7 == view_id || 5 == view_id || 8 == view_id ||
                        14 == view_id || 3 == view_id) {
                    vProp.width = 640;
                    vProp.height = 360;
                    vProp.kbps = 256;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                } else {
                    vProp.width = 320;
                    vProp.height = 180;
                    vProp.kbps = 128;
                    vProp.frame_per_second = 30;
                    vProp.i_frame_interval_second = 2;
                }
            }
            return vProp;
        }
    }
}
