// Stand-in for the host program's message bundle: strings looked up in a ResourceBundle.
package com.jalvelio.agentframework.locale;

import java.util.ResourceBundle;

public class MessageBundle {

	private final ResourceBundle bundle;

	public MessageBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
