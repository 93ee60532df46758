package com.jalvelio.backup5.plugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ReportPlugin {

	/**
	 * Splits a To field on ',' and ';', as ReportSettingsDialog.validateForm does; a bad address
	 * throws AddressException.
	 */
	public static InternetAddress[] parseAddresses(String addresses) throws AddressException {
		List<InternetAddress> result = new ArrayList<InternetAddress>();
		StringTokenizer tokens = new StringTokenizer(addresses, ",;");
		while (tokens.hasMoreTokens()) {
			result.add(new InternetAddress(tokens.nextToken().trim()));
		}
		return result.toArray(new InternetAddress[0]);
	}
}
