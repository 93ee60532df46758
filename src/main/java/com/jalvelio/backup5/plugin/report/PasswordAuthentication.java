/*
 * Logs in with one fixed username and password. The pair is given to the session through an
 * Authenticator callback and is passed again directly when the transport connects, so both paths
 * use the same credentials.
 */
package com.jalvelio.backup5.plugin.report;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Transport;

public class PasswordAuthentication implements Authentication {

	private final String username;
	private final String password;
	
	public PasswordAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	@Override
	public boolean isAuthenticating() {
		return true;
	}
	
	@Override
	public Authenticator createAuthenticator() {
		// JavaMail calls this callback when the session needs credentials, and each call returns a
		// new object holding the stored pair.
		return new Authenticator() {
			@Override
			protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
				return new javax.mail.PasswordAuthentication(username, password);
			}
		};
	}
	
	@Override
	public void connect(Transport transport) throws MessagingException {
		transport.connect(username, password);
	}
	
}
