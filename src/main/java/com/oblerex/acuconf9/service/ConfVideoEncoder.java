package com.oblerex.acuconf9.service;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Hardware AVC encoder for the local camera. offerEncoderEx takes NV21 frames of the size given to
 * Init and, while sending is enabled, hands every encoded frame to the mediator's
 * SendEncodedVideo. Key frames go out with the codec's SPS and PPS in front of them.
 */
public class ConfVideoEncoder {

	private static final String TAG = "ConfVideoEncoder";
	private static final String CODEC_MIME_TYPE = "video/avc";
	// Microseconds to wait for a free input buffer
	private static final long INPUT_TIMEOUT_US = 10000;

	private ConferenceMediator mMediator = null;
	private VideoParam mVideoParam = null;
	private MediaCodec mCodec = null;
	private int mCodecColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	private byte[] mInputFrame = null;
	// Last codec-config buffer (SPS and PPS), put in front of every key frame
	private byte[] mConfigData = null;
	private volatile boolean mIsEnableSending = false;

	/**
	 * colorFormat is the camera preview format of the frames; bitRate is in bits per second and
	 * iFrameInterval in seconds.
	 */
	public class VideoParam {
		public int m_frameRate;
		public int m_bitRate;
		public int m_iFrameInterval;
		public int m_width;
		public int m_height;
		public int m_colorFormat;

		public VideoParam(int frameRate, int bitRate, int iFrameInterval, int width, int height, int colorFormat) {
			m_frameRate = frameRate;
			m_bitRate = bitRate;
			m_iFrameInterval = iFrameInterval;
			m_width = width;
			m_height = height;
			m_colorFormat = colorFormat;
		}
	}

	public ConfVideoEncoder(ConferenceMediator mediator) {
		mMediator = mediator;
	}

	/**
	 * Takes effect at the next Start().
	 */
	public synchronized void Init(VideoParam param) {
		mVideoParam = param;
	}

	public VideoParam getVideoParam() {
		return mVideoParam;
	}

	public boolean isEnableSending() {
		return mIsEnableSending;
	}

	public void EnableSendVideo(boolean enable) {
		mIsEnableSending = enable;
	}

	/**
	 * Creates, configures and starts the codec for the VideoParam given to Init. Returns false,
	 * with no codec left behind, if any step fails.
	 */
	public synchronized boolean Start() {
		try {
			CodecProperties codecProp = CodecProperties.getCodecProperties(true, false);
			String encoderName = VideoConfig.GetEncoderName();
			if (encoderName.isEmpty()) {
				mCodec = MediaCodec.createEncoderByType(CODEC_MIME_TYPE);
			} else {
				mCodec = MediaCodec.createByCodecName(encoderName);
			}

			MediaFormat format = MediaFormat.createVideoFormat(CODEC_MIME_TYPE,
					mVideoParam.m_width, mVideoParam.m_height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, codecProp.colorFormat);
			format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoParam.m_bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoParam.m_frameRate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mVideoParam.m_iFrameInterval);
			mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mCodec.start();

			mCodecColorFormat = codecProp.colorFormat;
			mInputFrame = new byte[mVideoParam.m_width * mVideoParam.m_height * 3 / 2];
			mConfigData = null;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "encoder start failed", e);
			Stop();
			return false;
		}
	}

	/**
	 * Stops and releases the codec. Does nothing when no codec is there.
	 */
	public synchronized void Stop() {
		if (mCodec == null) {
			return;
		}
		try {
			mCodec.stop();
		} catch (IllegalStateException e) {
			// Not started yet (Start failed after configure)
			Log.e(TAG, "encoder stop failed", e);
		}
		mCodec.release();
		mCodec = null;
	}

	/**
	 * Encodes one NV21 frame of the Init size and sends whatever the codec has ready. Frames are
	 * dropped while sending is disabled or no codec is running, and when the codec has no free
	 * input buffer in time.
	 */
	public synchronized void offerEncoderEx(byte[] frame) {
		if (!mIsEnableSending || mCodec == null || frame == null) {
			return;
		}

		try {
			int inputIndex = mCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
			if (inputIndex >= 0) {
				ToCodecColorFormat(frame);
				ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
				inputBuffer.clear();
				inputBuffer.put(mInputFrame);
				mCodec.queueInputBuffer(inputIndex, 0, mInputFrame.length, System.nanoTime() / 1000, 0);
			}
			DrainEncoder();
		} catch (IllegalStateException e) {
			Log.e(TAG, "encode failed", e);
		}
	}

	/**
	 * Fills mInputFrame from the NV21 frame: planar formats get I420, all others NV12.
	 */
	private void ToCodecColorFormat(byte[] frame) {
		int width = mVideoParam.m_width;
		int height = mVideoParam.m_height;
		switch (mCodecColorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				ColorFormatConvertor.nv21_to_i420(frame, mInputFrame, width, height);
				break;
			default:
				ColorFormatConvertor.NV21toYUV420SemiPlanar(frame, mInputFrame, width, height);
				break;
		}
	}

	/**
	 * Takes every output buffer that is ready without waiting.
	 */
	private void DrainEncoder() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outputIndex = mCodec.dequeueOutputBuffer(info, 0);
		while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
			// INFO_OUTPUT_FORMAT_CHANGED and INFO_OUTPUT_BUFFERS_CHANGED need nothing here:
			// buffers are fetched by index.
			if (outputIndex >= 0) {
				ByteBuffer outputBuffer = mCodec.getOutputBuffer(outputIndex);
				byte[] data = new byte[info.size];
				outputBuffer.position(info.offset);
				outputBuffer.limit(info.offset + info.size);
				outputBuffer.get(data);

				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					mConfigData = data;
				} else if (info.size > 0) {
					boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					if (isKeyFrame && mConfigData != null) {
						byte[] keyFrame = new byte[mConfigData.length + data.length];
						System.arraycopy(mConfigData, 0, keyFrame, 0, mConfigData.length);
						System.arraycopy(data, 0, keyFrame, mConfigData.length, data.length);
						data = keyFrame;
					}
					mMediator.SendEncodedVideo(data, 0, mVideoParam.m_width, mVideoParam.m_height,
							data.length, isKeyFrame);
				}
				mCodec.releaseOutputBuffer(outputIndex, false);
			}
			outputIndex = mCodec.dequeueOutputBuffer(info, 0);
		}
	}
}
