package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.service.VideoData;
import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;
import com.oblerex.acuconf9.util.GL20Renderer;

import java.util.Arrays;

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
 * Audio and video through the engine (issue 6).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private ConferenceServer m_server;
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

	private android.content.SharedPreferences.Editor Prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("acuconf9", Context.MODE_PRIVATE).edit();
	}

	/** The camera hands the session screen one NV21 preview frame; returns its size. */
	private Camera.Size PreviewFrame(MainActivity main) {
		Camera camera = ReflectionHelpers.getField(main, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 50);
		shadowOf(camera).invokePreviewCallback(frame);
		return size;
	}

	@Test
	public void capturedAudioReachesTheEngineAndTheEnginesAudioIsPlayed() throws Exception {
		Prefs().putBoolean("aec", false).putFloat("fAGCGain", 33).putFloat("fDefAGCGain", 44).putInt("nDelay", 120)
				.putFloat("fAECRatio", 8).commit();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInBytes;
			}
		});
		boolean[] played = { false };
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] |= data.length > 0 && data[0] == 7);
		MainActivity main = AppFlow.Join(m_server, "1001", "Alice");
		m_main = main;
		ConfEngineShadow engine = AppFlow.Engine();
		AppFlow.Await("the looped audio", () -> engine.audioSentBytes > 0 && played[0]);
		assertFalse(engine.aec);
		assertArrayEquals(new float[] { 33, 44, 120, 8 }, engine.audioParams, 0);
		assertTrue(engine.inputRate > 0 && engine.outputRate > 0);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		engine.audioParams = new float[] { 35, 45, 130, 9 };
		main.ExitConference(false);
		android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("acuconf9", Context.MODE_PRIVATE);
		assertEquals(35, prefs.getFloat("fAGCGain", 0), 0);
		assertEquals(130, prefs.getInt("nDelay", 0));
		assertEquals(9, prefs.getFloat("fAECRatio", 0), 0);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void previewFramesAreSentAtTheConfiguredSizeTurnedWithTheCamera() throws Exception {
		m_main = AppFlow.Join(m_server, "1001", "Alice");
		ConfEngineShadow engine = AppFlow.Engine();
		Camera.Size size = PreviewFrame(m_main);
		AppFlow.Await("the turned frame", () -> engine.lastResize != null);
		assertArrayEquals(new int[] { size.height, size.width, 640, 360 }, engine.lastResize);
		assertEquals(640 * 360 * 3 / 2, engine.sentFrame.data.length);

		m_main.findViewById(R.id.switch_camera_btn).performClick();
		engine.lastResize = null;
		size = PreviewFrame(m_main);
		AppFlow.Await("the frame of the back camera", () -> engine.lastResize != null);
		assertArrayEquals(new int[] { size.width, size.height, 640, 360 }, engine.lastResize);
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
		assertEquals(640, video.GetWidth());
		assertEquals(360, video.GetHeight());
		assertEquals(640 * 360 * 3 / 2, video.GetVideoDataLen());
		assertEquals("Alice", video.GetName());

		GL20Renderer renderer = ReflectionHelpers.getField(main, "mRenderer");
		AppFlow.Await("the frame in the renderer",
				() -> (int) ReflectionHelpers.getField(renderer.mGroups[0], "mSourWidth") == 640);
		assertEquals(360, (int) ReflectionHelpers.getField(renderer.mGroups[0], "mSourHeight"));
	}

	private static void AddCodec(String name, boolean encoder) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(encoder)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build())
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
		Prefs().putBoolean("encode", true).putBoolean("decode", true).commit();
		AddCodec("OMX.acuconf9.avc.encoder", true);
		AddCodec("OMX.acuconf9.avc.decoder", false);
		m_main = AppFlow.Join(m_server, "1001", "Alice");
		ConfEngineShadow engine = AppFlow.Engine();
		assertTrue(engine.hardwareDecoding);
		PreviewFrame(m_main);
		AppFlow.Await("an encoded frame", () -> engine.encodedFrame != null);
		assertEquals(960, engine.encodedFrame.width);
		assertEquals(544, engine.encodedFrame.height);
		assertEquals(960 * 544 * 3 / 2, engine.encodedFrame.data.length);

		byte[] key = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80,
				0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x21 };
		GlobalSettings.confMediator.DecodeVideo(key, key.length, 320, 240, true, m_main.GetMyId(), 0, 320, 240);
		AppFlow.Await("the decoded frame", () -> engine.decodedFrame != null);
		assertEquals(m_main.GetMyId(), engine.decodedFrame.userId);
		assertEquals(320, engine.decodedFrame.width);
		assertEquals(240, engine.decodedFrame.height);
	}
}
