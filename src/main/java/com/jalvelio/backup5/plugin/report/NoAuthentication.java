/*
 * Strategy for servers that take mail without a login: auth is off, the session gets no
 * authenticator, and connect uses only the session properties.
 */
package com.jalvelio.backup5.plugin.report;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Transport;

public class NoAuthentication implements Authentication {

	@Override
	public boolean isAuthenticating() {
		return false;
	}

	@Override
	public Authenticator createAuthenticator() {
		return null;
	}

	@Override
	public void connect(Transport transport) throws MessagingException {
		transport.connect();
	}
}
