/*
 * Serves as the agent's premain entry. When this class came from a non-bootstrap loader, it
 * appends its own jar to the bootstrap search path. If that loader's own class was loaded by a
 * non-bootstrap loader that resolves a different copy of this class, the call is handed to that
 * copy's premain through a method handle. Otherwise the agent starts here through
 * JavaAgent.premain, so exactly one copy starts it.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.JavaAgent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;

public class AgentPreMain {

  public static void premain(String args, Instrumentation instrumentation)
    throws Exception
  {
    // Cleared only after the delegated premain returns normally, so the agent is never started in
    // both copies.
    boolean currentReloaderMode = true;

    // A null loader means the class is already on the bootstrap path, so jar lookup and delegation
    // are both skipped.
    if (AgentPreMain.class.getClassLoader() != null) {
      File jar = locateAgentJar();
      instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(jar));
      if (AgentPreMain.class.getClassLoader().getClass().getClassLoader() != null) {
        Class<?> clazz = AgentPreMain.class.getClassLoader().getClass().getClassLoader()
            .loadClass(AgentPreMain.class.getName());

        // Delegate to the copy of this class seen by the loader's own class loader
        if (clazz != AgentPreMain.class)
          try {
            // invoke is declared to throw Throwable. Exceptions pass through unchanged; any other
            // throwable is unwrapped to its cause when that cause is an Exception, or else
            // wrapped, so premain only ever throws Exception.
            MethodHandles.publicLookup().findStatic(clazz, "premain", MethodType
                .methodType(Void.TYPE, new Class[] { String.class, Instrumentation.class })).invoke(args, instrumentation);
            currentReloaderMode = false;
          }
          catch (Exception e) {
            throw e;
          }
          catch (Throwable throwable) {
            if ((throwable.getCause() instanceof Exception))
              throw ((Exception)throwable.getCause());
            throw new Exception(throwable);
          }
      }

    }

    if (currentReloaderMode)
      startAgent(args, instrumentation);
  }

  private static void startAgent(String args, Instrumentation instrumentation)
    throws Exception
  {
    JavaAgent.premain(args, instrumentation);
  }

  // Resolves the jar file that contains this class from its jar URL
  private static File locateAgentJar() throws URISyntaxException {
    String classFile = AgentPreMain.class.getName().replace('.', '/') + ".class";

    URL agentUrl = AgentPreMain.class.getClassLoader().getResource(classFile);
    if (agentUrl == null) {
      agentUrl = ClassLoader.getSystemResource(classFile);
    }

    // For a URL such as jar:file:/opt/agent.jar!/com/talnolio/reload/AgentPreMain.class, the raw
    // part is file:/opt/agent.jar!/com/..., and cutting at the last '!' leaves
    // file:/opt/agent.jar. The class must come from a jar URL; with no '!' the substring call
    // throws.
    String url = agentUrl.toURI().getRawSchemeSpecificPart();
    String jarUrl = url.substring(0, url.lastIndexOf('!'));
    return new File(new URI(jarUrl));
  }
}
