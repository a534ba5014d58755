package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.AfterMainCallback;

/**
 * Builds the bootstrap and exits the running Java process when execution exits <i>{@code public static void main(String[])}</i>.
 */
class ExitAfterMainCallback implements AfterMainCallback {

	final boolean exitSuccess;

	ExitAfterMainCallback(final boolean exitSuccess) {
		this.exitSuccess = exitSuccess;
	}

	@Override
	public void afterMainCalled() {		
		// The JDK boot class processors and the boot plugins are set up before the bootstrap is
		// built. The process then exits with status 0 or 1, and System.exit never returns.
		JavaRebelBootstrap.registerBootClassProcessors();
		PluginManager.loadBootPlugins();
		final BootstrapBuilder builder = new BootstrapBuilder(RebelAgent.instrumentation);
		builder.build();
		System.exit(exitSuccess ? 0 : 1);
	}

}
