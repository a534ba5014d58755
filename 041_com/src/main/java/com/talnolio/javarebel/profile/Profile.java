/*
 * Contract for a runtime profile that sets up startup hooks, logging locations, the data directory
 * and property lookup; ProfileFactory holds the one instance in use.
 */
package com.talnolio.javarebel.profile;

import java.io.File;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public interface Profile {

    void addBoottimeInstrumenters(Map<Class<?>, ClassBytecodeProcessor> instrumenters);

    void preinit();

    boolean isLogRollingEnabled();

    File getUserLogFile(String configValue);

    File getDefaultLogFile();

    File getDataDir();

    void afterBootPlugins();

    PropertyResolver getPropertyResolver();
}
