/*
 * Keeps the current server deployer in a static field, starting with a no-op one, taking the
 * registry's deployer during class setup and replacing it when the registry calls setDeployer on
 * the single registered listener.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ServerDeployer;

public class DeployerHolder implements DeployerListener {

	/**
	 * Volatile so a deployer set through the listener is seen by callers on other threads.
	 */
	private static volatile ServerDeployer deployer = NoOpServerDeployer.INSTANCE;

	public static ServerDeployer getDeployer() {
		return deployer;
	}

	static {
		// registers the single listener instance
		new DeployerHolder();
	}

	private DeployerHolder() {
		ServerDeployer d = WebInfoRegistry.getDeployer();
		if (d != null) deployer = d;
		WebInfoRegistry.register(this);
	}

	public void setDeployer(ServerDeployer deployer) {
		DeployerHolder.deployer = deployer;
		CommandCenterEvents.addPause();
	}
}
