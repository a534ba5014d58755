/*
 * Builds a plain-text diagnostic report for one application. It prints the id, the type, and the
 * active version with its checksum. A deployed application adds its deployer, the class resource
 * source and class loader of the application, the same for each module of an EAR, and the global
 * reload listeners. An application that is not deployed shows only its class resource source. The
 * report always ends with the server's default deployer, when one exists. All writers share one
 * PrintWriter over a StringWriter, whose buffer dumpApplication returns.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ApplicationDeployer;
import org.zeroturnaround.javarebel.ServerDeployer;

public class ApplicationDumper {

	public static String dumpApplication(Application app) {
		StringWriter sw = new StringWriter();
		writeApplication(new PrintWriter(sw, true), app);
		return sw.getBuffer().toString();
	}

	private static void writeApplication(PrintWriter writer, Application app) {
		writer.print("Application Id: ");
		writer.println(app.getId());

		writer.print("Application Type: ");
		writer.println(app.getType());

		// av is null when the active version is not registered, and then the checksum prints as
		// "null".
		ApplicationVersion av = app.getVersion(app.getActiveVersion());
		String checksum = av == null ? null : av.getChecksum();
		writer.print("Application Active Version: ");
		writer.print(app.getActiveVersion());
		writer.print(" (checksum: ");
		writer.print(checksum);
		writer.println(")");

		if (app.isDeployed()) {
			writeDeployment(writer, app.getLiveApp());
		} else {
			writer.println("Application is currently not running.");
			writeClassResourceSource(writer, app.getId());
		}

		writeDefaultDeployer(writer);
	}

	private static void writeDeployment(PrintWriter writer, Activation activation) {
		ApplicationDeployer deployer = activation.getDeployer();
		if (deployer != null) {
			writer.print("Deployer: ");
			writer.println(MiscUtil.dumpToString(deployer));
		}
		
		writeClassResources(writer, activation.getName());
		
		// Per-module sections appear only for EAR applications; a WAR shows just its own class
		// resources.
		if (activation.getApplication().isEar()) {
			writer.println();
			writer.print("Modules: ");
			writer.println(activation.getModulesByPath());
			Collection modules = activation.getModules();
			for (Iterator iter = modules.iterator(); iter.hasNext();) {
				LiveModule module = (LiveModule)iter.next();
				writeModule(writer, module);
			}
		}
		
		writeGlobalReloadListeners(writer);
	}

	private static void writeModule(PrintWriter writer, LiveModule module) {
		writer.println();
		writer.print("Module id: ");
		writer.println(module.getName());
		
		writeClassResources(writer, module.getName());
	}

	private static void writeClassResources(PrintWriter writer, String id) {
		writeClassResourceSource(writer, id);
		writeClassLoader(writer, id);
	}

	private static void writeClassResourceSource(PrintWriter writer, String id) {
		OverrideSource src = ModuleRegistry.getOverrideSource(id);
		writer.print("Class Resource Source: ");
		writer.println(src);
	}

	/**
	 * Prints the loader's identity string, then either the rebel runtime state dumped by
	 * ClassLoaderState or a note that none is attached.
	 */
	private static void writeClassLoader(PrintWriter writer, String id) {
		ClassLoader cl = getClassLoader(id);
		if (cl == null) {
			writer.println("No class loader attached.");
		} else {
			writer.print("Class loader: ");
			writer.println(MiscUtil.identityToString(cl));
			ClassLoaderState ps = ProxyRegistry.getRuntime(cl);
			if (ps == null) {
				writer.println("No rebel runtime attached.");
			} else {
				ps.dump(writer);
			}
		}
	}

	private static ClassLoader getClassLoader(String id) {
		ClassLoaderHook hook = ModuleRegistry.getClassLoaderHook(id);
		// Null when no class loader hook is registered for the id.
		return hook == null ? null : hook.getClassLoader();
	}

	private static void writeGlobalReloadListeners(PrintWriter writer) {
		Collection vals = SDKReloaderImpl.getGlobalReloadListenersForDebug();
		// Null means no listener section is printed at all, while an empty collection prints only
		// the heading.
		if (vals != null) {
			writer.println();
			writer.println("Global ReloadListeners:");
			Iterator iter = vals.iterator();
			while (iter.hasNext()) {
				Object listener = iter.next();
				writer.println(MiscUtil.identityToString(listener));
			}
		}
	}

	private static void writeDefaultDeployer(PrintWriter writer) {
		ServerDeployer deployer = WebInfoRegistry.getDefaultDeployer();
		// The section is omitted when no default deployer is registered.
		if (deployer != null) {
			writer.println();
			writer.print("Default Deployer: ");
			writer.println(MiscUtil.dumpToString(deployer));
		}
	}

}
