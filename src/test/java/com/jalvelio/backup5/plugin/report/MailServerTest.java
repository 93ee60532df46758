/*
 * Runs MailServer.send against a GreenMail SMTP server that each test starts on a free loopback
 * port with one account and stops afterwards. Tests build their messages through the mail helper,
 * hand them to the server, and read back what GreenMail received. Authentication is plugged into
 * the server through setAuthentication, so a test can swap passwords between sends or wrap
 * NoAuthentication to record the Transport it connects. One test only parses server addresses into
 * host and port, without sending.
 */
package com.jalvelio.backup5.plugin.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Date;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MailServer.send against GreenMail on a loopback port. */
class MailServerTest {

	private GreenMail greenMail;
	private MailServer server;

	@BeforeEach
	void startServer() {
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser("backup@example.org", "backup", "s3cret");
		// The MailServer address carries the port GreenMail actually picked, because a dynamic
		// port differs from run to run.
		server = new MailServer("localhost:" + greenMail.getSmtp().getPort());
	}

	@AfterEach
	void stopServer() {
		greenMail.stop();
	}

	@Test
	void sendsPlainTextAndMultipartMail() throws Exception {
		InternetAddress[] to = InternetAddress.parse("ann@example.org, bob@example.org");
		Mail mail = mail(to);
		mail.setText("All files were saved.");
		server.send(mail);

		MimeMultipart content = new MimeMultipart();
		MimeBodyPart part = new MimeBodyPart();
		part.setText("See the attached log.");
		content.addBodyPart(part);
		Mail multipart = mail(to);
		multipart.setContent(content);
		server.send(multipart);

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail keeps one copy of a message per recipient, so two messages to two recipients
		// give 2 × 2 = 4; the plain text copies come first, which is why index 0 is text and index
		// 3 is multipart.
		assertEquals(4, received.length);
		for (MimeMessage message : received) {
			assertEquals("backup@example.org", ((InternetAddress) message.getFrom()[0]).getAddress());
			// Compares whole arrays, so recipient order and count must survive sending unchanged.
			assertArrayEquals(to, message.getRecipients(RecipientType.TO));
			assertEquals("Backup done", message.getSubject());
		}
		assertEquals("All files were saved.", received[0].getContent());
		MimeMultipart arrived = (MimeMultipart) received[3].getContent();
		assertEquals("See the attached log.", arrived.getBodyPart(0).getContent());
	}

	@Test
	void passwordAuthenticationIsCheckedByTheServer() throws Exception {
		Mail mail = mail(InternetAddress.parse("ann@example.org"));
		mail.setText("Hello");
		server.setAuthentication(new PasswordAuthentication("backup", "s3cret"));
		server.send(mail);
		assertEquals(1, greenMail.getReceivedMessages().length);

		server.setAuthentication(new PasswordAuthentication("backup", "wrong"));
		// With the wrong password the send fails during authentication and nothing is delivered,
		// so the count stays at the 1 from the first send.
		assertThrows(AuthenticationFailedException.class, () -> server.send(mail));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void connectionIsClosedWhenSendingFails() throws Exception {
		// A one-element array lets the anonymous class below record the transport, since it can
		// only capture an effectively final variable.
		Transport[] used = new Transport[1];
		server.setAuthentication(new NoAuthentication() {
			@Override
			public void connect(Transport transport) throws MessagingException {
				used[0] = transport;
				super.connect(transport);
			}
		});
		// An empty recipient list makes sending fail after connect has run, which is the case
		// where the connection must still be closed.
		Mail mail = mail(new InternetAddress[0]);
		mail.setText("Hello");
		assertThrows(Exception.class, () -> server.send(mail));
		assertFalse(used[0].isConnected());
	}

	@Test
	void addressGivesHostAndPort() {
		MailServer withPort = new MailServer("mail.example.org:2525");
		assertEquals("mail.example.org", withPort.getHostName());
		assertEquals(2525, withPort.getPort());

		// Without a port in the address, the port follows the STARTTLS setting: 25 plain, 587 with
		// STARTTLS; an explicit port such as 2525 is kept either way.
		MailServer withoutPort = new MailServer("mail.example.org");
		assertEquals("mail.example.org", withoutPort.getHostName());
		assertEquals(25, withoutPort.getPort());
		withoutPort.setStartTLS(true);
		assertEquals(587, withoutPort.getPort());
		withPort.setStartTLS(true);
		assertEquals(2525, withPort.getPort());
	}

	/**
	 * Sets the sender, subject and date that every received message is checked against in
	 * sendsPlainTextAndMultipartMail.
	 */
	private static Mail mail(InternetAddress[] to) throws Exception {
		Mail mail = new Mail();
		mail.setFrom(new InternetAddress("backup@example.org"));
		mail.setRecipients(RecipientType.TO, to);
		mail.setSubject("Backup done");
		mail.setSentDate(new Date());
		return mail;
	}
}
