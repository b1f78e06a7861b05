package com.oblerex.acuconf9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.oblerex.acuconf9.stubs.ConfEngineShadow;
import com.oblerex.acuconf9.stubs.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
	private ConferenceServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = AppFlow.Start();
	}

	@After
	public void tearDown() {
		m_server.Stop();
	}

	@Test
	public void conferenceLinkJoinsTheMeeting() throws Exception {
		MainActivity main = AppFlow.Join(m_server, "1001", "Alice");
		ConfEngineShadow engine = AppFlow.Engine();
		assertEquals("1001", engine.config.get("session_id"));
		assertEquals("guest1001||Alice", engine.config.get("user_name"));
		assertEquals("127.0.0.1", engine.config.get("stream_ip"));
		main.ExitConference(false);
	}
}
