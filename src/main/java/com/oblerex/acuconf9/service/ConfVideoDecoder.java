/*
 * Decodes an incoming H.264 (video/avc) stream with Android MediaCodec and passes each decoded YUV
 * frame to a ConferenceMediator. offerDecoder is the entry point. It records the frame size and
 * sender through checkVideoSize and checkConsistency; either one clears mIsCodecInitialized when
 * the stream changes. While that flag is false, only a key frame is accepted. StripHeader splits
 * the key frame into SPS, PPS and picture data, and the SPS and PPS are joined as codec-specific
 * data for initialize. decode then queues one input buffer and drains every output buffer that is
 * ready without blocking. releaseCodec drops the codec, so the next offer again needs a key frame.
 */
package com.oblerex.acuconf9.service;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One instance follows one stream at a time: a new frame size or a different user id makes the
 * next key frame reconfigure the same codec object.
 */
public class ConfVideoDecoder {

    public static final int NORMAL_VIDEO = 0;
    public static final int SCREEN_SHARE_VIDEO = 1;
    public static final int APP_SHARE_VIDEO = 2;
    public static final int SECOND_VIDEO = 3;

    /**
     * Used both to create the decoder and to build its input format.
     */
    private final String CODEC_MIME_TYPE = "video/avc";
    private static final String TAG = "conference test";
    /**
     * Read once when the class loads; decode uses it to pick the output conversion path.
     */
    private static final String HARDWARE_NAME = Build.HARDWARE;

    private MediaCodec mCodec = null;
    private ByteBuffer[] mDecoderInputBuffers = null;
    private ByteBuffer[] mDecoderOutputBuffers = null;
    private MediaCodec.BufferInfo mBufferInfo = null;
    private MediaFormat mMediaFormat = null;
    private ByteBuffer mResultBuffer = null;
    private boolean mIsCodecInitialized = false;
    /**
     * mSPS and mPPS keep their start-code prefixes and are filled by StripHeader only while null,
     * so they hold the parameter sets of the key frame that last initialised the codec.
     */
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Stride and slice height describe the output plane layout; they start as the configured size
     * and are replaced by the codec's output format when it reports them.
     */
    private int mFrameStride = 0;
    private int mSliceHeight = 0;
    private int mFrameColorFmt = 0;
    /**
     * Time of the last offer or decode end, used as the reference point for the interval
     * offerDecoder measures.
     */
    private long mOfferVideoTime = 0;
    private int mUserId = -1;
    private int mLast_out_buf_index = -1;

    public ConfVideoDecoder() {
    }

    /**
     * Always returns null; decoded frames leave this class only through the mediator.
     */
    public byte[] getData() {
        return null;
    }

    /**
     * The first call, seen as both stored sizes being zero, and any later change of width or
     * height clear the initialized flag; for example 640x480 followed by 1280x720 forces
     * reconfiguration, while a repeated 640x480 changes nothing.
     */
    protected void checkVideoSize(int width, int height) {
        if (mVideoWidth == 0 && mVideoHeight == 0) {
            mVideoWidth = width;
            mVideoHeight = height;
            mIsCodecInitialized = false;
        } else {
            if (mVideoWidth != width || mVideoHeight != height) {
                mIsCodecInitialized = false;
                mVideoWidth = width;
                mVideoHeight = height;
            }
        }
    }

    /**
     * While not initialized it only adopts the user id; once initialized, a stored id of -1 or a
     * different id clears the flag, so frames from a new sender wait for that sender's key frame.
     */
    protected void checkConsistency(int userId, int pt) {
        if (!IsInitialized()) {
            mUserId = userId;
        } else {

            if (mUserId == -1) {
                mIsCodecInitialized = false;
                mUserId = userId;
            } else {
                if (mUserId != userId) {
                    mIsCodecInitialized = false;
                    mUserId = userId;
                }
            }
        }
    }

    boolean IsInitialized() {
        return mIsCodecInitialized;
    }

    /**
     * An existing codec is flushed and stopped, then reconfigured in place; otherwise a new
     * decoder is created by MIME type. An IOException on creation is only printed and leaves
     * mCodec null, which returns false. The flag is set only after configuration succeeds.
     */
    boolean initialize(String codecMimeType, int videoWidth, int videoHeight,
                       byte[] initData) {
        if (mCodec != null) {
            mCodec.flush();
            mCodec.stop();
            if (!initiateDecoder(codecMimeType, videoWidth, videoHeight, initData))
                return false;

        } else {
            try {
                mCodec = MediaCodec.createDecoderByType(codecMimeType);

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mCodec == null)
                return false;

            if (!initiateDecoder(codecMimeType, videoWidth, videoHeight, initData))
                return false;

        }
        mIsCodecInitialized = true;
        return true;
    }

    /**
     * Builds the input format and starts the codec; the caller must have created mCodec first.
     */
    public boolean initiateDecoder(String codecMimeType, int videoWidth,
                                   int videoHeight, byte[] initData) {
        mMediaFormat = null;
        mMediaFormat = MediaFormat.createVideoFormat(codecMimeType, videoWidth, videoHeight);
        if (mMediaFormat == null)
            return false;

        try {
            // If this lookup throws, the format gets no color key, and stride, slice height and
            // color format keep their earlier values.
            CodecProperties codecInfo = CodecProperties.getCodecProperties(false, false);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecInfo.colorFormat);
            mFrameColorFmt = codecInfo.colorFormat;
            mFrameStride = videoWidth;
            mSliceHeight = videoHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initData is the SPS then the PPS, each with its start code, as assembled by
        // offerDecoder.
        mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(initData));

        // Raises the input buffer limit so large key frames fit into one input buffer.
        mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2073600);

        // No surface is given, so decoded frames come back in byte buffers that decode copies out.
        mCodec.configure(mMediaFormat, null, null, 0);
        mCodec.start();
        // Cached arrays are indexed by the buffer indices that dequeue returns; the output array
        // is refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        mDecoderInputBuffers = mCodec.getInputBuffers();
        mDecoderOutputBuffers = mCodec.getOutputBuffers();

        return true;
    }

    /**
     * Feeds one access unit and drains output with a zero timeout. It returns true only when the
     * drain loop stops on INFO_TRY_AGAIN_LATER and no empty buffer, end-of-stream flag or
     * unexpected code was seen first.
     */
    protected boolean decode(byte[] inputBuf, int type, int userId, int pt, ConferenceMediator mediator) {
        long decodeStartTime = SystemClock.uptimeMillis();
        boolean ret = true;

        MediaCodec.BufferInfo decodeBufferInfo = new MediaCodec.BufferInfo();

        // Feed the decoder with encoded input stream data
        int index_input = mCodec.dequeueInputBuffer(0);
        // With no free input buffer the frame is dropped; offerDecoder treats the false result as
        // a failure and clears the initialized flag.
        if (index_input < 0) {
            return false;
        }
        ByteBuffer buffer = mDecoderInputBuffers[index_input];
        buffer.clear();
        buffer.put(inputBuf);
        // Presentation time and flags are both zero; frames are passed on in the order they come
        // out.
        mCodec.queueInputBuffer(index_input, 0, inputBuf.length, 0, 0);

        // Dequeue the result video output buffers, convert the YUV data and
        // hand the frames to the mediator
        int index = 0;
        boolean retr_eos = false;
        // The loop ends on INFO_TRY_AGAIN_LATER, an empty buffer, end of stream or an unexpected
        // code; format and buffer-change notices just loop again.
        while (!retr_eos) {
            try {
                index = mCodec.dequeueOutputBuffer(decodeBufferInfo, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                    retr_eos = true;
                else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mDecoderOutputBuffers = mCodec.getOutputBuffers();

                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Later frames use the color format, stride and slice height stored here;
                    // stride falls back to the width and slice height to the height when the codec
                    // omits those keys.
                    mMediaFormat = mCodec.getOutputFormat();
                    int currentColor = mMediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    Log.d(TAG, "Found target decoder " +
                            ". Color: 0x" + Integer.toHexString(currentColor));
                    mFrameColorFmt = currentColor;
                    int currentWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int currentHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    if (mMediaFormat.containsKey(MediaFormat.KEY_STRIDE))
                        mFrameStride = mMediaFormat.getInteger(MediaFormat.KEY_STRIDE);
                    else
                        mFrameStride = currentWidth;

                    if (mMediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT))
                        mSliceHeight = mMediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                    else
                        mSliceHeight = currentHeight;

                    Log.w(TAG, "<-----Hardware decode Fmt changed " +
                            ": stride = " + mFrameStride +
                            " video width = " + mVideoWidth + " slice-height= " + mSliceHeight + "------->");

                } else if (index >= 0) {
                    // Copies the valid region [offset, offset+size) into a new array so the codec
                    // buffer can be released before the mediator sees the data.
                    mLast_out_buf_index = index;
                    ByteBuffer outputBuffer = mDecoderOutputBuffers[index];
                    int flag = decodeBufferInfo.flags;
                    outputBuffer.position(decodeBufferInfo.offset);
                    outputBuffer.limit(decodeBufferInfo.offset + decodeBufferInfo.size);
                    byte[] tmp = new byte[decodeBufferInfo.size];
                    outputBuffer.get(tmp);

                    // An empty output buffer ends the drain and makes decode report failure.
                    if (decodeBufferInfo.size == 0) {
                        retr_eos = true;
                        ret = false;
                    } else {
                        int currentWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                        int currentHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

                        // On this hardware path any output that is not planar 4:2:0 is converted
                        // from the NV12 layout to I420 using stride and slice height, and those
                        // padded dimensions, not the video size, are passed to the mediator.
                        if (HARDWARE_NAME.toLowerCase().contains("qcom")) {
                            if (mFrameColorFmt != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                tmp = ColorFormatConvertor.NV12ToYUV420(currentWidth, currentHeight,
                                        mFrameStride,
                                        mSliceHeight, tmp);
                            }
                            mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size, mFrameStride, mSliceHeight,
                                    VideoUtil.CSP_I420, userId, pt);

                            Log.w(TAG, "<-----Hardware decode Size Changed " +
                                    ": padding width = " + currentWidth +
                                    " padding height = " + currentHeight +
                                    " width = " + mVideoWidth + " height = " + mVideoHeight + "------->");

                        } else {
                            // If the format size differs from the configured size, the configured
                            // size is used when the buffer length equals its 4:2:0 size (w*h*3/2)
                            // or does not equal the format's size. Example: configured 640x480
                            // gives 460800 and format 640x488 gives 468480; a 460800-byte buffer
                            // is sent as 640x480, and a 468480-byte buffer keeps 640x488.
                            if (currentWidth != mVideoWidth ||
                                    currentHeight != mVideoHeight) {
                                int size = mVideoWidth * mVideoHeight * 3 / 2;
                                int frame_size = currentWidth * currentHeight * 3 / 2;
                                if (decodeBufferInfo.size == size ||
                                        frame_size != decodeBufferInfo.size) {
                                    currentWidth = mVideoWidth;
                                    currentHeight = mVideoHeight;
                                }
                            } else {
                                currentWidth = mVideoWidth;
                                currentHeight = mVideoHeight;
                            }

                            // Maps the codec color format to the code the mediator takes: the
                            // standard semi-planar constant gives 10, the listed constants give 9,
                            // and any other keeps VideoUtil.CSP_I420.
                            int color = mMediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            int decodedColor = VideoUtil.CSP_I420;
                            switch (color) {
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: {
                                    decodedColor = 10;
                                }
                                break;
                                case 25:
                                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                                case 0x7FA30C03:
                                case 0x7FA30C04: {
                                    decodedColor = 9;
                                }
                                break;
                                default:
                                    break;

                            }


                            // For code 10, the VideoConfig device check or a decoder name starting
                            // with the checked prefix sends code 9 instead; every other device
                            // keeps 10.
                            if (decodedColor == 10) {

                                if (VideoConfig.isSamsungDevice()) {
                                    mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size,
                                            currentWidth, currentHeight, 9, userId, pt);

                                } else {
                                    String decoder = VideoConfig.GetDecoderName();
                                    if (decoder.startsWith("OMX.Nvidia")) {
                                        mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size,
                                                currentWidth, currentHeight, 9, userId, pt);
                                    } else {
                                        mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size,
                                                currentWidth, currentHeight, 10, userId, pt);
                                    }
                                }
                            } else if (decodedColor == 9) {
                                mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size, currentWidth,
                                        currentHeight, decodedColor, userId, pt);
                            } else {
                                mediator.CommitHardwareDecodeResult(tmp, decodeBufferInfo.size, currentWidth,
                                        currentHeight, decodedColor, userId, pt);
                            }
                        }

                        Log.w(TAG, "<-----Decode videos time duration -->  " + (SystemClock.uptimeMillis() - decodeStartTime));
                        // Updated after every committed frame as well as at the end of decode.
                        mOfferVideoTime = SystemClock.uptimeMillis();
                    }

                    // End of stream stops the drain and makes the call return false, even after
                    // this frame has been committed.
                    if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w(TAG, "output EOS");
                        retr_eos = true;
                        ret = false;
                    }

                    // Released without rendering, after the copy above, so the codec can reuse the
                    // buffer.
                    mCodec.releaseOutputBuffer(index, false);

                } else {
                    // Any other negative code stops draining and reports failure.
                    Log.w(TAG, "unexpected result from deocder.dequeueOutputBuffer: " + index);
                    retr_eos = true;
                    ret = false;
                }
            } catch (IllegalStateException e) {

                // A codec in the wrong state fails the whole call at once, skipping the timing
                // update below.
                Log.e(TAG, "dequeueOutputBuffer failed", e);
                return false;
            }
        }

        if (ret) {
            Log.w(TAG, "Decode videos time duration -->" + (SystemClock.uptimeMillis() - decodeStartTime));
            mOfferVideoTime = SystemClock.uptimeMillis();
            return true;
        } else {
            Log.w(TAG, "Skip decode videos time duration --> " + (SystemClock.uptimeMillis() - decodeStartTime));
            mOfferVideoTime = SystemClock.uptimeMillis();
            return false;
        }
    }

    /**
     * Returns the initialized flag after the attempt, so false means this frame was not decoded
     * and the caller must send a key frame before decoding can resume.
     */
    public boolean offerDecoder(byte[] frame, int frame_width, int frame_height,
                                boolean is_key_frame, int type, int userId, int pt, ConferenceMediator mediator) {

        long duration_start = 0;
        long duration = 0;
		// The first offer only stamps the time; later offers measure the gap since the last offer
		// or decode end.
		if(mOfferVideoTime == 0) {mOfferVideoTime = SystemClock.uptimeMillis();}
		else
		{
			duration_start = SystemClock.uptimeMillis();
			duration = duration_start - mOfferVideoTime;
			mOfferVideoTime = SystemClock.uptimeMillis();
		}

        // Both checks run before the flag is read, so a size or sender change in this very frame
        // already forces the key-frame path.
        checkVideoSize(frame_width, frame_height);
        checkConsistency(userId, pt);
        byte[] realinitdata = null;
        boolean decodeResult = false;
        // Until the codec is configured, non-key frames are refused because the decoder has no
        // parameter sets.
        if (!IsInitialized()) {
            if (is_key_frame) {
                // Cleared so StripHeader stores the parameter sets of this key frame rather than
                // those of an earlier stream.
                mSPS = null;
                mPPS = null;

                byte[] streamData = StripHeader(frame);
                if (streamData == null) {
                    return false;
                }
                // Joins SPS then PPS into one buffer, which becomes the codec-specific data.
                ByteBuffer realInitDataByte = ByteBuffer.allocate(mSPS.length + mPPS.length);
                realInitDataByte.put(mSPS);
                realInitDataByte.put(mPPS);
                realInitDataByte.flip();
                realinitdata = new byte[realInitDataByte.limit()];
                realInitDataByte.get(realinitdata);
                if (!initialize(CODEC_MIME_TYPE, frame_width, frame_height, realinitdata))
                    return false;
                decodeResult = decode(streamData, type, userId, pt, mediator);
                // A failed first decode clears the flag again, so the next key frame goes through
                // initialization once more.
                if (!decodeResult)
                    mIsCodecInitialized = false;
            } else {
                return false;
            }
        } else {
            // Key frames on a running codec are still stripped, so their in-band parameter sets
            // are not fed to the decoder; the stored mSPS and mPPS stay as they are because they
            // are not null.
            if (is_key_frame) {
                byte[] streamData = StripHeader(frame);
                if (streamData == null) {
                    mIsCodecInitialized = false;
                    return false;
                }
                if (!decode(streamData, type, userId, pt, mediator))
                    mIsCodecInitialized = false;
            } else
                if (!decode(frame, type, userId, pt, mediator))
                    mIsCodecInitialized = false;

        }
        // Each failed decode above clears mIsCodecInitialized, so this is false for them.
        return mIsCodecInitialized;
    }

    /**
     * Tries two ways to split a key frame and returns only the bytes after the parameter sets.
     * First it reads two NAL units with getNextNALUnit, taking the first as SPS and the second as
     * PPS. If that fails it falls back to a fixed layout: everything before the first 00 00 00 01
     * after the leading start code is SPS, and the next 8 bytes are PPS.
     */
    protected byte[] StripHeader(byte[] data) {
        if (data == null)
            return null;

        //Try to parse mSPS and mPPS
        ByteBuffer nalUnit = ByteBuffer.allocate(data.length);
        // Each buffer gets the full input length, so no put below can overflow it.
        ByteBuffer startCode = ByteBuffer.allocate(data.length);
        ByteBuffer out_data = ByteBuffer.allocate(data.length);

        boolean parseSpsPpsSuccess = false;
        if (getNextNALUnit(data, out_data, nalUnit, startCode, false)) {
            if (mSPS == null) {
                mSPS = new byte[nalUnit.limit() + startCode.limit()];
                System.arraycopy(startCode.array(), 0, mSPS, 0, startCode.limit());
                System.arraycopy(nalUnit.array(), 0, mSPS, startCode.limit(), nalUnit.limit());
            }
            // Cleared before reuse so the second parse writes from position zero.
            nalUnit.clear();
            startCode.clear();
            // The bytes left after the first unit are copied out as new input, because
            // getNextNALUnit always parses from index zero.
            byte[] tempData = Arrays.copyOf(out_data.array(), out_data.limit());
            out_data.clear();
            if (getNextNALUnit(tempData, out_data, nalUnit, startCode, false)) {
                if (mPPS == null) {
                    mPPS = new byte[nalUnit.limit() + startCode.limit()];
                    System.arraycopy(startCode.array(), 0, mPPS, 0, startCode.limit());
                    System.arraycopy(nalUnit.array(), 0, mPPS, startCode.limit(), nalUnit.limit());
                }
                parseSpsPpsSuccess = true;
            }
        }
        if (parseSpsPpsSuccess == true) {
            return Arrays.copyOf(out_data.array(), out_data.limit());
        }
        ByteBuffer b_data = ByteBuffer.wrap(data);
        int start = 0;
        for (; start < data.length; start++) {
            if (data[start] == 0)
                continue;
            break;
        }

        if (start == data.length)
            return null;

        // The fallback needs at least two zero bytes before a 01 byte at the start.
        if (start < 2 || data[start] != 1) {
            return null;
        }

        b_data.position(start + 1);
        // Scan for the next 00 00 00 01 start code
        boolean foundStartCode = false;
        // After a partial match the position is reset to one past the scan start, so overlapping
        // zero runs are not skipped.
        while (b_data.remaining() >= 4) {
            int scan = b_data.position();
            if (b_data.get() == 0x00 && b_data.get() == 0x00
                    && b_data.get() == 0x00 && b_data.get() == 0x01) {
                foundStartCode = true;
                break;
            }
            b_data.position(scan + 1);
        }

        if (!foundStartCode)
            return null;

        int pos = b_data.position();

        if (pos >= data.length)
            return null;

        // Moves back to the first zero of the found start code. Example: a 4-byte start code, 10
        // SPS bytes, then 00 00 00 01 gives pos 14, so SPS is bytes 0-13, PPS bytes 14-21, and
        // picture data starts at byte 22.
        pos -= 4;
        if (pos + 8 > data.length)
            return null;
        if (mSPS == null) {
            mSPS = new byte[pos];
            System.arraycopy(data, 0, mSPS, 0, pos);
        }
        if (mPPS == null) {
            mPPS = new byte[8];
            System.arraycopy(data, pos, mPPS, 0, 8);
        }

        // Store the actual video data

        byte[] video_data = new byte[data.length - pos - 8];
        System.arraycopy(data, pos + 8, video_data, 0, video_data.length);

        return video_data;

    }

    /**
     * Reads the NAL unit that starts the data. The data must begin with at least two zero bytes
     * and a 01. The body runs up to the zero bytes of the next 00 00 01, nalUnit gets that body,
     * startCode gets the leading zeros and 01, and tempData gets everything from the next start
     * code to the end. It returns false when no following start code exists, or when it lies
     * within the last two bytes.
     */
    public boolean getNextNALUnit(byte[] data, ByteBuffer tempData, ByteBuffer nalUnit, ByteBuffer startCode, boolean check_eos) {
        int max_len = data.length;
        boolean found_sine = false;
        int index_sine = 0;
        int index_parser = 0;
        if (max_len == 0)
            return false;
        for (index_parser = 0; index_parser < max_len; index_parser++) {
            if (data[index_parser] == 0x00)
                continue;
            break;
        }
        if (index_parser == max_len)
            return false;

        // Example: bytes 0-2 are 00, byte 3 is 01, bytes 4-6 are body, bytes 7-9 are 00 and byte
        // 10 is 01 in a 15-byte array. That gives a body start of 4, a next-unit start of 7 and a
        // body length of 3, and tempData receives bytes 7-14.
        if (index_parser >= 2 && data[index_parser] == 0x01) {
            index_parser++;
            index_sine = index_parser;
            while (index_parser < max_len) {
                if (data[index_parser] == 0x01) {
                    if (data[index_parser - 1] == 0x00 && data[index_parser - 2] == 0x00) {
                        found_sine = true;
                        break;
                    }
                }
                index_parser++;
            }
            if (index_parser == max_len) {
                if (check_eos == true) {
                    index_parser = max_len + 2;
                    found_sine = true;
                } else
                    return false;
            }
            // Step back over the zero bytes of the next start code
            int index_next = index_parser - 2;
            // Walks back over the whole zero run, so the extra zero of a four-byte start code goes
            // to the next unit instead of this body.
            while (data[index_next - 1] == 0x00)
                index_next--;
            int nal_len = index_next - index_sine;

            // The following start code must leave at least two more bytes in the data; otherwise
            // nothing is written and false is returned.
            if (found_sine && (index_parser + 2 < max_len)) {
                tempData.put(data, index_next, max_len - index_next);
                tempData.flip();

                // NAL unit body and its leading start code
                nalUnit.put(data, index_sine, nal_len);
                nalUnit.flip();

                startCode.put(data, 0, index_sine); //0x00 0x00 0x01
                startCode.flip();

            } else return false;

        } else {
            return false;
        }


        return true;

    }

    /**
     * Stops and releases the codec and resets its state, so the next offerDecoder call needs a key
     * frame to rebuild the decoder.
     */
    public void releaseCodec() {
        // A decoder that never got a key frame, or was released before, has no codec.
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
        }
        mCodec = null;
        mIsCodecInitialized = false;
        mMediaFormat = null;
        mLast_out_buf_index = -1;
    }

}
