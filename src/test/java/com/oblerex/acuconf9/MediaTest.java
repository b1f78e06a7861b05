/*
 * Runs the app's audio and video paths under Robolectric, against a conference server started for
 * each test and an engine shadow reached through AppFlow. Most tests join a session with
 * AppFlow.Join and then feed the shadowed camera, microphone or codec list. They then wait with
 * AppFlow.Await until the engine shadow records sent, played, encoded or decoded data. The other
 * tests drive a media class directly: the audio start-up, the codec search or the colour
 * conversion. m_main holds the joined screen so that tearDown can exit its conference before
 * stopping the server.
 */
package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.oblerex.acuconf9.audio.AudioCommon;
import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.CodecProperties;
import com.oblerex.acuconf9.service.ColorFormatConvertor;
import com.oblerex.acuconf9.service.ConferenceMediator;
import com.oblerex.acuconf9.service.VideoData;
import com.oblerex.acuconf9.service.VideoSendThread;
import com.oblerex.acuconf9.service.VideoUtil;
import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;
import com.oblerex.acuconf9.util.GL20Renderer;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio and video through the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Started in setUp for every test and stopped in tearDown.
	 */
	private ConferenceServer m_server;
	/**
	 * The joined session screen, if any; tearDown exits its conference only when this is set.
	 */
	private MainActivity m_main;

	@Before
	public void setUp() throws Exception {
		m_server = AppFlow.Start();
	}

	@After
	public void tearDown() {
		if (m_main != null)
			m_main.ExitConference(false);
		m_server.Stop();
	}

	/**
	 * Edits the "acuconf9" private preferences, which the app also writes back on exit, as the
	 * first audio test reads; callers must commit.
	 */
	private android.content.SharedPreferences.Editor Prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("acuconf9", Context.MODE_PRIVATE).edit();
	}

	/** The camera hands the session screen one NV21 preview frame; returns its size. */
	private Camera.Size PreviewFrame(MainActivity main) {
		// Reads the activity's private mCamera by reflection, so renaming that field breaks every
		// caller of this helper.
		Camera camera = ReflectionHelpers.getField(main, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 is a full luma plane plus interleaved chroma at a quarter size each, so a 640x480
		// preview takes 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 50);
		// Hands the frame straight to the preview callback the screen registered, as the camera
		// would.
		shadowOf(camera).invokePreviewCallback(frame);
		return size;
	}

	/** The microphone hears 40 ms of sevens on each read. */
	private static void Microphone() {
		// Replaces the source that every AudioRecord reads from for the rest of the test; each
		// read fills exactly the requested range with 7 and reports the whole size as read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				try {
					// The pause paces the reads like live capture; an interrupt makes the read
					// report 0 bytes instead of the full size.
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInBytes;
			}
		});
	}

	@Test
	public void capturedAudioReachesTheEngineAndTheEnginesAudioIsPlayed() throws Exception {
		// Stored before the join so the engine is set up from them: the four come back in
		// engine.audioParams in the order agc gain, default agc gain, delay, aec ratio.
		Prefs().putBoolean("aec", false).putFloat("fAGCGain", 33).putFloat("fDefAGCGain", 44).putInt("nDelay", 120)
				.putFloat("fAECRatio", 8).commit();
		Microphone();
		boolean[] played = { false };
		// Counts as played only a buffer that starts with the microphone's 7, so silence written
		// to the track does not end the wait.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] |= data.length > 0 && data[0] == 7);
		MainActivity main = AppFlow.Join(m_server, "1001", "Alice");
		m_main = main;
		ConfEngineShadow engine = AppFlow.Engine();
		// Ends only when audio has gone out to the engine and the captured bytes have come back
		// through AudioTrack.
		AppFlow.Await("the looped audio", () -> engine.audioSentBytes > 0 && played[0]);
		assertFalse(engine.aec);
		assertArrayEquals(new float[] { 33, 44, 120, 8 }, engine.audioParams, 0);
		assertTrue(engine.inputRate > 0 && engine.outputRate > 0);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// The session puts audio in communication mode; after the exit below it must be back in
		// normal mode.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		// Changes the engine's values before the exit, so the asserts below show that the exit
		// reads them from the engine and saves them; for example, 35 replaces the 33 written at
		// the start.
		engine.audioParams = new float[] { 35, 45, 130, 9 };
		main.ExitConference(false);
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("acuconf9", Context.MODE_PRIVATE);
		assertEquals(35, prefs.getFloat("fAGCGain", 0), 0);
		// nDelay is stored as an int, unlike the three floats, so 130 is read back with getInt.
		assertEquals(130, prefs.getInt("nDelay", 0));
		assertEquals(9, prefs.getFloat("fAECRatio", 0), 0);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	/**
	 * Sleeps and ignores an interrupt; the slow mediator below uses it.
	 */
	private static void Pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void audioStopsRightAfterItStarts() throws Exception {
		// the threads are still on their way to their loops when Stop comes: capture stops first
		ConferenceMediator slow = new ConferenceMediator() {
			@Override
			public String GetAudioConfParam() {
				// Supplies fixed parameters in the JSON form that the audio start-up reads.
				return "{\"agc_gain\":1,\"agc_default\":1,\"delay\":0,\"aec_ratio\":1}";
			}

			@Override
			public void SetAudioConfParam(float agc_gain, float agc_default, int delay, float aec_ratio) {
				// Holds a start-up thread here for 300 ms; the output-rate setter holds one for
				// 700 ms, so Stop arrives before either thread reaches its loop.
				Pause(300);
			}

			@Override
			public void SetOutputSampleRate(int sample_rate) {
				Pause(700);
			}
		};
		Microphone();
		AudioCommon audio = new AudioCommon(slow);
		audio.StartEx(RuntimeEnvironment.getApplication());
		// Stop runs on its own thread, so a hang shows up as a failed isAlive check after 3 s
		// instead of stalling the whole run.
		Thread stop = new Thread(audio::Stop);
		stop.start();
		stop.join(3000);
		assertFalse(stop.isAlive());
	}

	@Test
	public void previewFramesAreSentAtTheConfiguredSizeTurnedWithTheCamera() throws Exception {
		m_main = AppFlow.Join(m_server, "1001", "Alice");
		ConfEngineShadow engine = AppFlow.Engine();
		Camera.Size size = PreviewFrame(m_main);
		// The resize is recorded as source width, source height, target width, target height; the
		// camera open at the start gives its preview turned, with the sides swapped, while the
		// target stays 640x360.
		AppFlow.Await("the turned frame", () -> engine.lastResize != null);
		assertArrayEquals(new int[] { size.height, size.width, 640, 360 }, engine.lastResize);
		// The sent frame is the resized 4:2:0 image, 640*360*3/2 = 345600 bytes, not the preview.
		assertEquals(640 * 360 * 3 / 2, engine.sentFrame.data.length);

		m_main.findViewById(R.id.switch_camera_btn).performClick();
		engine.lastResize = null;
		size = PreviewFrame(m_main);
		AppFlow.Await("the frame of the back camera", () -> engine.lastResize != null);
		// After the switch the source sides arrive unswapped.
		assertArrayEquals(new int[] { size.width, size.height, 640, 360 }, engine.lastResize);

		// Queues of capacity one; the frame is put in pending before Start, so the sender finds
		// work on its first pass.
		ArrayBlockingQueue<byte[]> free = new ArrayBlockingQueue<byte[]>(1), pending = new ArrayBlockingQueue<byte[]>(1);
		VideoSendThread sender = new VideoSendThread(free, pending, GlobalSettings.confMediator, m_main);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Geometry and format are set before Start, so the queued frame is read at the second
		// preview's size.
		sender.SetVideoInfo(size.width, size.height, frame.length, ImageFormat.NV21);
		pending.offer(frame);
		// Cleared so that the wait below ends only on a resize done after this point.
		engine.lastResize = null;
		sender.Start();
		AppFlow.Await("the pending frame sent", () -> engine.lastResize != null);
		sender.Stop();
	}

	@Test
	public void receivedFramesComeBackWithTheirSizeAndReachTheRenderer() throws Exception {
		MainActivity main = AppFlow.Join(m_server, "1001", "Alice");
		m_main = main;
		ConfEngineShadow engine = AppFlow.Engine();
		PreviewFrame(main);
		AppFlow.Await("a sent frame", () -> engine.sentFrame != null);
		main.GetVideoCount();
		VideoData video = main.GetVideoData(0);
		// The frame read back carries the 640x360 send size, its 345600-byte length and the user's
		// own name.
		assertEquals(640, video.GetWidth());
		assertEquals(360, video.GetHeight());
		assertEquals(640 * 360 * 3 / 2, video.GetVideoDataLen());
		assertEquals("Alice", video.GetName());

		// The private source size of render slot 0 shows that the frame reached the renderer.
		GL20Renderer renderer = ReflectionHelpers.getField(main, "mRenderer");
		AppFlow.Await("the frame in the renderer",
				() -> (int) ReflectionHelpers.getField(renderer.mGroups[0], "mSourWidth") == 640);
		assertEquals(360, (int) ReflectionHelpers.getField(renderer.mGroups[0], "mSourHeight"));
	}

	/**
	 * Registers one H.264 codec of up to 1920x1080 with a single colour format. The shadow
	 * MediaCodec gets a config that copies input to output unchanged, with buffers of 1<<21 =
	 * 2097152 bytes.
	 */
	private static void AddCodec(String name, boolean encoder, int color) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(encoder)
						.setColorFormats(new int[] { color }).build())
				.build());
		// the encoder is made by its name, the decoder by its type
		ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in));
		if (encoder)
			ShadowMediaCodec.addEncoder(name, copy);
		else
			ShadowMediaCodec.addDecoder("video/avc", copy);
	}

	@Test
	public void hardwareCodecsEncodeTheCameraAndDecodeTheEnginesFrames() throws Exception {
		// Both switches are on, so the join takes the hardware path, which the engine shadow
		// records in hardwareDecoding.
		Prefs().putBoolean("encode", true).putBoolean("decode", true).commit();
		AddCodec("OMX.acuconf9.avc.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		AddCodec("OMX.acuconf9.avc.decoder", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		m_main = AppFlow.Join(m_server, "1001", "Alice");
		ConfEngineShadow engine = AppFlow.Engine();
		assertTrue(engine.hardwareDecoding);
		PreviewFrame(m_main);
		AppFlow.Await("an encoded frame", () -> engine.encodedFrame != null);
		// The shadow encoder copies its input, so the encoded frame is the raw 960x544 4:2:0
		// input, 960*544*3/2 = 783360 bytes.
		assertEquals(960, engine.encodedFrame.width);
		assertEquals(544, engine.encodedFrame.height);
		assertEquals(960 * 544 * 3 / 2, engine.encodedFrame.data.length);

		byte[] key = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80,
				0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x21 };
		// another user's first frame is no key frame, so that user's decoder has no codec at the exit
		GlobalSettings.confMediator.DecodeVideo(key, key.length, 320, 240, false, m_main.GetMyId() + 1, 0, 320, 240);
		GlobalSettings.confMediator.DecodeVideo(key, key.length, 320, 240, true, m_main.GetMyId(), 0, 320, 240);
		// The copy decoder returns what it was fed, so decodedFrame.data shows which bytes reached
		// the codec.
		AppFlow.Await("the decoded frame", () -> engine.decodedFrame != null);
		assertEquals(m_main.GetMyId(), engine.decodedFrame.userId);
		assertEquals(320, engine.decodedFrame.width);
		assertEquals(240, engine.decodedFrame.height);
		// the decoder gets the slice alone, without the bytes left over from the SPS and PPS
		assertArrayEquals(Arrays.copyOfRange(key, 16, key.length), engine.decodedFrame.data);
		// Exits inside the test while one decoder has no codec; m_main is then nulled so that
		// tearDown does not exit a second time.
		m_main.ExitConference(false);
		m_main = null;
	}

	@Test
	public void theCodecSearchPassesOverACodecWithoutAListedColorFormat() throws Exception {
		AddCodec("OMX.acuconf9.surface.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		AddCodec("OMX.acuconf9.avc.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		// The surface-format encoder is registered first, yet the search returns the second name.
		assertEquals("OMX.acuconf9.avc.encoder", CodecProperties.getCodecProperties(true, false).codecName);
	}

	@Test
	public void chromaIsAveragedUnsignedAndCroppedFromItsOwnColumns() {
		// Packed 4:2:2 input of 2x2 pixels: luma 1,2,3,4, first row chroma (200,100), second row
		// (100,200). Each chroma pair averages to 150; if 200 were read as the signed byte -56,
		// the average would be 22.
		byte[] yuv420 = new byte[6];
		ColorFormatConvertor.yuv422_to_yuv420(new byte[] { 1, (byte) 200, 2, 100, 3, 100, 4, (byte) 200 }, yuv420, 2, 2);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, (byte) 150, (byte) 150 }, yuv420);

		// 8x2 I420 to 4x2: luma starts 2 columns in, chroma 1
		byte[] src = new byte[24], target = new byte[12];
		// Luma bytes 0..15 stay zero; the U plane of 4x1 gets 1..4 and the V plane gets 5..8.
		for (int i = 16; i < 24; i++)
			src[i] = (byte) (i - 15);
		assertTrue(VideoUtil.CropYUVFrame(src, 8, 2, VideoUtil.CSP_I420, target, 4, 2));
		// The target chroma follows its 4*2 = 8 luma bytes; U columns 1-2 give 2,3 and V columns
		// 1-2 give 6,7.
		assertArrayEquals(new byte[] { 2, 3, 6, 7 }, Arrays.copyOfRange(target, 8, 12));
	}
}
