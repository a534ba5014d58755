package com.talnolio.reload;

import com.talnolio.javarebel.RebelAgent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * Java agent entry point. Adds the agent jar to the bootstrap class loader search and,
 * when the parent of its own class loader provides another copy of this class, delegates to that copy.
 */
public class AgentPreMain {
  public static void premain(String agentArgs, Instrumentation inst)
      throws Exception {
    boolean started = false;

    // A null loader means the bootstrap loader already defines this class, so no jar is appended
    // and the agent starts directly.
    if (AgentPreMain.class.getClassLoader() != null) {
      File agentJar = locateAgentJar();
      inst.appendToBootstrapClassLoaderSearch(new JarFile(agentJar));

      // This is the loader of the class loader's own class, not ClassLoader.getParent().
      ClassLoader parent = AgentPreMain.class.getClassLoader().getClass().getClassLoader();
      if (parent != null) {
        Class<?> fork
            = parent.loadClass(AgentPreMain.class.getName());

        // If that loader returns this same class, there is no other copy, and startAgent runs
        // below.
        if (AgentPreMain.class != fork) {
          MethodHandle method;
          try {
            method = MethodHandles.publicLookup().findStatic(
                fork, "premain", MethodType.methodType(void.class, String.class, Instrumentation.class)
            );

            method.invoke(agentArgs, inst);
            // Set only after the copy has run, so this copy does not start the agent a second
            // time.
            started = true;
          } catch (Exception exception) {
            throw exception;
          } catch (Throwable throwable) {
            // An Exception cause is rethrown as is; anything else is wrapped in a new Exception.
            if (throwable.getCause() instanceof Exception) {
              throw (Exception) throwable.getCause();
            } else {
              throw new Exception(throwable);
            }
          }
        }
      }
    }

    if (!started) {
      startAgent(agentArgs, inst);
    }
  }

  private static void startAgent(String agentArgs, Instrumentation inst)
      throws Exception {
    RebelAgent.premain(agentArgs, inst);
  }

  private static File locateAgentJar() throws URISyntaxException {
    String path = AgentPreMain.class.getName().replace('.', '/') + ".class";
    URL url = AgentPreMain.class.getClassLoader().getResource(path);

    if (url == null) {
      url = ClassLoader.getSystemResource(path);
    }

    String raw = url.toURI().getRawSchemeSpecificPart();
    // Expects a jar URL. For example, a scheme-specific part of
    // file:/x/agent.jar!/com/talnolio/reload/AgentPreMain.class becomes file:/x/agent.jar.
    String agent = raw.substring(0, raw.lastIndexOf(33)); // search for '!' part from the end

    return new File(new URI(agent));
  }
}
