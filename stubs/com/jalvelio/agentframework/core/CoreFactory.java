// Stand-in for the host program's core factory: the user's settings, kept in a properties file.
package com.jalvelio.agentframework.core;

import com.jalvelio.agentframework.settings.UserSettings;

import java.io.IOException;

public class CoreFactory {

	private UserSettings userSettings;

	public synchronized UserSettings getUserSettings() {
		if (userSettings == null) {
			userSettings = new UserSettings(UserSettings.settingsFile());
		}
		return userSettings;
	}

	public void saveUserSettings() throws IOException {
		getUserSettings().save();
	}
}
