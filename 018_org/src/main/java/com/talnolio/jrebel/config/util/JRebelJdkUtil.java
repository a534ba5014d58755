/*
 * Holds one shared JVMCache kept in a temp directory under the user's home. initJVMCache must run
 * before getJavaExeJVM, because the static field stays null until then.
 */
package com.talnolio.jrebel.config.util;

import java.io.File;

import org.zeroturnaround.common.jvm.JVMCache;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class JRebelJdkUtil {

	private static JVMCache jvmCache;

	private JRebelJdkUtil() { }

	public static void initJVMCache() {
		File tmpDir = new File(JRebelCommon.getUserHomeDir(), ".jdeveloper_temp");
		jvmCache = org.zeroturnaround.common.jvm.JVMCache.getInstance(tmpDir);
	}

	public static JavaVM getJavaExeJVM(String pathToJava) {
		return jvmCache.getJavaExeJVM(pathToJava);
	}
}
