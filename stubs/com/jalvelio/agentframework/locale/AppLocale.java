// Stand-in for the host program's locale: its main strings are the plug-in's strings file.
package com.jalvelio.agentframework.locale;

import java.util.ResourceBundle;

public class AppLocale {

	private static final AppLocale CURRENT = new AppLocale();

	private final MessageBundle mainRes = new MessageBundle(
			ResourceBundle.getBundle("com.jalvelio.backup5.plugin.report.messages"));

	public static AppLocale getCurrent() {
		return CURRENT;
	}

	public MessageBundle getMainRes() {
		return mainRes;
	}
}
