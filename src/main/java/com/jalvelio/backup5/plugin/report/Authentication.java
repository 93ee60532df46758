/*
 * Strategy for how a mail session and its SMTP transport authenticate: whether to log in, which
 * callback to use and how to connect.
 */
package com.jalvelio.backup5.plugin.report;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Transport;

public interface Authentication {

	boolean isAuthenticating();
	
	Authenticator createAuthenticator();
	
	void connect(Transport transport) throws MessagingException;
}
