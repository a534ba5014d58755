/*
 * Adapts the JDK of a JDeveloper run process to the JavaVM and JavaVM2 interfaces. The constructor
 * reads the java executable path and version string from the JDK definition and asks the shared
 * JVM cache whether the VM is IBM, fixing those answers at construction. Version number, property
 * caching and version properties are instead fetched from the cache on every call. Both paths
 * require JRebelJdkUtil.initJVMCache to have run first.
 */
package com.talnolio.jrebel.config.util;

import java.util.Map;

import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;

import org.zeroturnaround.common.jvm.JVMUtil;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.common.jvm.JavaVM2;
import org.zeroturnaround.jrebel.client.logger.Log;

public class VmInstallAdapter implements JavaVM, JavaVM2 {

	private static final Log log = Log.getInstance(VmInstallAdapter.class);

	private final JRunProcess jRunProcess;

	private final String pathToJava;

	private final boolean needsRebelBootstrap;

	private final boolean isIBM;

	private final String javaVersion;

	public VmInstallAdapter(JRunProcess jRunProcess) {
		this.jRunProcess = jRunProcess;
		JDK jdk = jRunProcess.getJdkDefinition();
		this.pathToJava = jdk.getJavaExecutable().getPath();
		log.debug("Using java: " + pathToJava);
		JavaVM vm = JRebelJdkUtil.getJavaExeJVM(pathToJava);
		log.debug(vm.toString());
		this.isIBM = vm.isIBM();
		this.javaVersion = jdk.getJavaVersion().toString();
		log.debug("java.version is " + javaVersion);
		// Bootstrap is needed for IBM VMs or Java 1.4. For example, "1.4.2_19" gives true, while
		// "1.6.0_45" on a non-IBM VM gives false.
		this.needsRebelBootstrap = isIBM || javaVersion.startsWith("1.4");
		log.debug("needs bootstrap: " + needsRebelBootstrap);
	}

	@Override
	public String pathToJavaExe() {
		return pathToJava;
	}

	@Override
	public boolean isIBM() {
		return isIBM;
	}

	@Override
	public boolean needsRebelBootstrap() {
		return needsRebelBootstrap;
	}

	@Override
	public long lastModified() {
		return 0L;
	}

	@Override
	public String getJavaVersion() {
		return javaVersion;
	}

	@Override
	public boolean isJava5OrLater() {
		return !javaVersion.startsWith("1.4");
	}

	@Override
	public boolean isJava6OrLater() {
		// These are prefix checks only: "1.5.0" gives false here, while "1.6.0" or "11.0.2" gives
		// true.
		return !javaVersion.startsWith("1.4") && !javaVersion.startsWith("1.5");
	}

	@Override
	public boolean isJava9OrLater() {
		return getJavaVersionNumber() >= 9;
	}

	@Override
	public int getJavaVersionNumber() {
		return JRebelJdkUtil.getJavaExeJVM(pathToJava).getJavaVersionNumber();
	}

	@Override
	public void cacheJvmProperties() {
		JRebelJdkUtil.getJavaExeJVM(pathToJava).cacheJvmProperties();
	}

	@Override
	public String getDetailedVersion() {
		// Combines five system properties of the cached VM. A key that is absent from the map is
		// passed on as null.
		Map<String, String> props = getVersionProperties();
		String vmName = props.get("java.vm.name");
		String vmVersion = props.get("java.vm.version");
		String vmInfo = props.get("java.vm.info");
		String vmVendor = props.get("java.vm.vendor");
		String osArch = props.get("os.arch");
		return JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
	}

	@Override
	public Map<String, String> getVersionProperties() {
		JavaVM vm = JRebelJdkUtil.getJavaExeJVM(pathToJava);
		if (vm instanceof JavaVM2) {
			JavaVM2 vm2 = (JavaVM2) vm;
			return vm2.getVersionProperties();
		}
		// Thrown when the cached VM does not also implement JavaVM2, so getDetailedVersion fails
		// the same way.
		throw new IllegalStateException("Unexpected instance of VM: " + vm);
	}

}
