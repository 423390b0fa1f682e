/*
 * Checks C.gmailSender against a GreenMail SMTPS server on this machine, started before each test
 * and stopped after it. The static helpers startMailServer, fix and awaitMail are shared with the
 * service and settings tests.
 */
package com.telnevel.phoneandpebblefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import javax.mail.internet.MimeMessage;

/** A location mailed to each recipient through SMTP over SSL, to GreenMail on this machine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server needs the JDK's provider
public class MailTest {
	GreenMail greenMail;

	/** Points email.Mail at GreenMail's SMTPS server on this machine. */
	static GreenMail startMailServer() {
		// tearDown stops the server but leaves these properties set, so every later Mail.send in
		// the same JVM keeps going to this machine.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTPS.getPort());
		System.setProperty("mail.smtp.ssl.trust", "127.0.0.1");
		GreenMail server = new GreenMail(ServerSetupTest.SMTPS);
		// GreenMail registers this account for the SMTP login.
		server.setUser("sender@mailhost.example", "YOUR_MAIL_PASSWORD");
		server.start();
		return server;
	}

	static Location fix(double latitude, double longitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Waits for count messages: GreenMail's own wait reads a clock that Robolectric holds still. */
	static MimeMessage[] awaitMail(GreenMail server, int count) throws InterruptedException {
		// At most 100 naps of 100 ms, about ten seconds, then it returns whatever has arrived, so
		// callers still assert the count.
		for (int i = 0; i < 100 && server.getReceivedMessages().length < count; i++)
			Thread.sleep(100);
		return server.getReceivedMessages();
	}

	@Before
	public void setUp() {
		greenMail = startMailServer();
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void gmailSenderMailsEachRecipientOnce() throws Exception {
		C.gmailSender(fix(1.29, 103.85), "owner@home.example,friend@work.example");

		// No awaitMail here: both messages must be delivered by the time gmailSender returns, one
		// per comma-separated address.
		assertEquals(2, greenMail.getReceivedMessages().length);
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			assertEquals("Your phone is at", message.getSubject());
			assertTrue(GreenMailUtil.getBody(message).contains("center=1.29,103.85"));
			assertTrue(GreenMailUtil.getBody(message).contains("lat=1.29&lon=103.85"));
		}
	}

	@Test
	public void gmailSenderLogsRatherThanThrowsWhenTheServerIsDown() {
		// With the server stopped the connection fails, and the test passes only if gmailSender
		// does not let the exception out.
		greenMail.stop();
		C.gmailSender(fix(1.29, 103.85), "owner@home.example");
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
