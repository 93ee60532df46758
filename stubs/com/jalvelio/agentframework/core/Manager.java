// Stand-in for the host program's Manager, which is not part of this plug-in: it hands out the
// host's core factory.
package com.jalvelio.agentframework.core;

public class Manager {

	private static final Manager INSTANCE = new Manager();

	private final CoreFactory coreFactory = new CoreFactory();

	public static Manager getInstance() {
		return INSTANCE;
	}

	public CoreFactory getCoreFactory() {
		return coreFactory;
	}
}
