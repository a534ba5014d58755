/*
 * Builds the JVM argument changes that install or remove the agent for a launched VM, plus
 * properties describing the IDE. getInstallationArgs may first switch the client to griffin mode
 * for Java 9 or later VMs. It then reads the provider's default instance and picks a setup: in
 * griffin mode a native agent, or the bootstrap arguments plus -javaagent; otherwise a boot
 * classpath with -noverify, or a plain -javaagent. Proxy arguments and the removal set from
 * getUndoInstallationArgs are merged into the same builder. The provider is the only state held,
 * and each method asks it again.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class LaunchingArgs {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LaunchingArgs.class);

	private final DefaultJRebelProvider provider;

	public LaunchingArgs(@NotNull DefaultJRebelProvider provider) {
		this.provider = provider;
	}

	/**
	 * The griffin switch runs before the try, so done() is only guaranteed once argument building
	 * starts; from then on the monitor is closed whether building succeeds or a bootstrap jar
	 * lookup throws.
	 */
	public ArgChanges getInstallationArgs(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor) throws Exception {
		switchToGriffinIfRequired(vm);
		try {
			JRebel jrebel = provider.getDefault();
			RebelArgsBuilder args = new RebelArgsBuilder(jrebel);

			if (jrebel.isGriffin()) {
				args.merge(getGriffinArguments(vm, monitor, jrebel));
			} else {
				// Legacy path: when the VM needs the bootstrap, the agent jar goes onto the boot
				// classpath together with the bootstrap jar and bytecode verification is turned
				// off; otherwise only -javaagent is added.
				if (vm.needsRebelBootstrap()) {
					args.bootClasspathWithAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
					args.noverify();
				} else {
					args.javaagent();
				}
			}
			args.proxySettings(JRebelConfiguration.getDefault());
			args.merge(getUndoInstallationArgs());
			return args.getChanges();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Prefers the native agent when getOsArchIfCanUseNativeAgent yields an architecture, and
	 * passes whether that architecture is 64-bit; otherwise it falls back to the bootstrap jar's
	 * own arguments plus -javaagent.
	 */
	private ArgChanges getGriffinArguments(@NotNull JavaVM vm, @NotNull ProgressMonitor monitor, JRebel jrebel) throws Exception {
		RebelArgsBuilder args = new RebelArgsBuilder(jrebel);
		String osArch = getOsArchIfCanUseNativeAgent(jrebel, vm);
    log.info("can use native agent: {}", osArch != null);
		if (osArch != null) {
			args.nativeAgent(EnvironmentUtil.is64Bit(osArch));
		} else {
			args.bootClasspathWithoutAgentJar(jrebel.getBootstrapJarFile(vm, monitor));
			args.javaagent();
		}
		return args.getChanges();
	}

	/**
	 * Checks whether we are allowed to use native agent and then if the native agent is supported for the os-arch where the VM is started at.
	 *
	 * @return the os-arch of VM if native agent can be used, {@code null} otherwise.
	 */
	@Nullable
	private String getOsArchIfCanUseNativeAgent(@NotNull JRebel jrebel, @NotNull JavaVM vm) {
		boolean usingNativeAgent = jrebel.useNativeAgent();
    log.debug("usingNativeAgent: {}, JavaVM: {}", usingNativeAgent, vm);
    // Null results when native use is off, the architecture is unknown, or no native agent exists
    // for it; for example, os.arch "amd64" with hasNativeAgentFor("amd64") false gives null.
    if (usingNativeAgent) {
      String osArch = getJavaBitness(vm);
      log.debug("osArch: {}", osArch);
      boolean hasForOs = false;
      if (osArch != null) {
        hasForOs = jrebel.hasNativeAgentFor(osArch);
      }
      log.debug("hasNativeAgentForOS: {}", hasForOs);
      if (hasForOs) return osArch;
    }
		return null;
	}

	/**
	 * Client settings are read on each call, so the four IDE properties reflect the current
	 * settings; rebel.base is set to the absolute user home directory.
	 */
	public ArgChanges getEnvironmentArgs() {
		ArgChanges changes = new ArgChanges();
		JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
		changes.add(RebelArgs.rebelEnvIde(settings.getIdeName()));
		changes.add(RebelArgs.rebelEnvIdeProduct(settings.getIdeProduct()));
		changes.add(RebelArgs.rebelEnvIdeVersion(settings.getIdeVersion()));
		changes.add(RebelArgs.rebelEnvIdePluginVersion(settings.getIdePluginVersion()));
		changes.add(RebelArgs.rebelBasePath(JRebelCommon.getUserHomeDir().getAbsoluteFile()));
		return changes;
	}

	private String getJavaBitness(JavaVM vm){
		// A non-blank custom property overrides the VM's reported architecture but collapses it to
		// two values: text containing "64", such as "64bit", becomes "amd64", and anything else,
		// such as "32", becomes "x86".
		String jvmBitness = JRebelConfiguration.getDefault().getCustomProperty("rebel.ide.jvm.bitness");
		if (StringUtils.isNotBlank(jvmBitness)) {
			log.info("Using user configured bitness: {}", jvmBitness);
			return jvmBitness.contains("64") ? "amd64" : "x86";
		}
		// Without an override the VM's own os.arch is used; it can be null, which the caller
		// treats as no native agent.
		return vm.getVersionProperties().get("os.arch");
	}

	/** Returns the arguments to undo the effects of the ones set in {@link #getInstallationArgs(JavaVM, ProgressMonitor)}. */
	public ArgChanges getUndoInstallationArgs() {
		ArgChanges changes = new ArgChanges();

		// The same File "." is given to every path-taking factory; which existing arguments these
		// entries remove is decided by ArgChanges.remove.
		File dummyFile = new File(".");
		changes.remove(RebelArgs.agent(dummyFile));
		changes.remove(RebelArgs.nativeAgent(dummyFile));
		changes.remove(RebelArgs.patches(dummyFile));
		changes.remove(RebelArgs.bootClasspath());
		changes.remove(RebelArgs.NOVERIFY);
		changes.remove(RebelArgs.SHARECLASSES_NONE);
		changes.remove(RebelArgs.rebelMetadataPath(dummyFile));

		JRebelConfiguration config = JRebelConfiguration.getDefault();
		changes.remove(RebelArgs.configFile(config));
		changes.remove(RebelArgs.logFile(config));
		changes.remove(RebelArgs.notificationUrl(""));

		return changes;
	}

	private void switchToGriffinIfRequired(@NotNull JavaVM vm) {
	  JRebel rebel = provider.getDefault();
    // Nothing happens if the default is already griffin or the VM is older than Java 9; otherwise
    // the settings are switched, the user is notified and the griffin autoswitch preference is set
    // to false.
    if (rebel.isGriffin() || !vm.isJava9OrLater()) return;
    log.info("Will attempt to switch to embedded griffin agent as Legacy Agent does not support Java 9");
    JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
    MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();
    PreferencesHelper.updateGriffinAutoswitchPrefs(false);
  }

	public interface DefaultJRebelProvider {
		@NotNull JRebel getDefault();
	}

}
