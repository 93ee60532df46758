/*
 * Checks that ReportPlugin.parseAddresses splits on both ',' and ';', trims each part, and throws
 * AddressException when one part has a doubled '@'.
 */
package com.jalvelio.backup5.plugin.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.junit.jupiter.api.Test;

class ReportPluginTest {

	@Test
	void parseAddressesSplitsOnCommaAndSemicolonAndRejectsBadAddress() throws Exception {
		// The space after the comma is trimmed away, so all three parts compare equal.
		assertArrayEquals(new InternetAddress[] { new InternetAddress("a@x.org"), new InternetAddress("b@x.org"),
				new InternetAddress("c@x.org") }, ReportPlugin.parseAddresses("a@x.org, b@x.org;c@x.org"));
		assertThrows(AddressException.class, () -> ReportPlugin.parseAddresses("a@x.org, b@@x.org"));
	}
}
