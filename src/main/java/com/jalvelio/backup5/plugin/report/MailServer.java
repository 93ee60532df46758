/*
 * Sends a Mail over SMTP to one host. The constructor parses the host and an optional port, and
 * setters adjust the timeout, STARTTLS and the authentication strategy. send turns these settings
 * into session properties, builds a MIME message from the Mail, connects through the strategy and
 * always closes the transport.
 */
package com.jalvelio.backup5.plugin.report;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class MailServer {

	private final String hostName;
	private final Integer port;
	/**
	 * Read timeout in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour.
	 */
	private long timeout = 60 * 60 * 1000L;
	private boolean startTLS = false;
	private Authentication authentication = new NoAuthentication();
	
	public MailServer(String address) {
		checkNotNull(address);
		checkArgument(!address.isEmpty());
		// Splits at the first colon, so "mailhost:2525" gives host "mailhost" and port 2525. A
		// non-numeric port such as "mailhost:x" throws NumberFormatException.
		if (address.contains(":")) {
			int separatorIndex = address.indexOf(":");
			hostName = address.substring(0, separatorIndex);
			port = Integer.parseInt(address.substring(separatorIndex + 1));
		} else {
			hostName = address;
			// A null port means none was given, and getPort picks a default that depends on
			// startTLS when it is called.
			port = null;
		}
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		// Without an explicit port, use the submission port for STARTTLS, else plain SMTP
		if (port == null) {
			if (startTLS) {
				return 587;
			} else {
				return 25;
			}
		} else {
			return port;
		}
	}
	
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public boolean isStartTLS() {
		return startTLS;
	}

	public void setStartTLS(boolean startTLS) {
		this.startTLS = startTLS;
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		checkNotNull(authentication);
		this.authentication = authentication;
	}

	public void send(Mail mail) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", getHostName());
		properties.setProperty("mail.smtp.port", Integer.toString(getPort()));
		if (isStartTLS()) {
			properties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
			properties.setProperty("mail.smtp.starttls.enable", "true");
		}
		// The connect timeout is fixed at 30 s, while the read timeout comes from the setter.
		properties.setProperty("mail.smtp.connectiontimeout", "30000");
		properties.setProperty("mail.smtp.timeout", Long.toString(getTimeout()));
		
		Authentication authentication = getAuthentication();
		// The auth flag and the authenticator both come from the same strategy, so the session's
		// login setting matches the credentials it is given.
		properties.setProperty("mail.smtp.auth", Boolean.toString(authentication.isAuthenticating()));
		Session session = Session.getInstance(properties, authentication.createAuthenticator());
		
		Message message = new MimeMessage(session);
		message.setFrom(mail.getFrom());
		message.setRecipients(mail.getRecipientType(), mail.getRecipients());
		message.setSubject(mail.getSubject());
		if (mail.getText() != null) {
			message.setText(mail.getText());
		} else {
			message.setContent(mail.getContent());
		}
		message.setSentDate(mail.getSentDate());
		// The transport is closed in finally, so it is closed even when connect or sendMessage
		// throws.
		Transport transport = session.getTransport("smtp");
		try {
			authentication.connect(transport);
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}
	}
}
