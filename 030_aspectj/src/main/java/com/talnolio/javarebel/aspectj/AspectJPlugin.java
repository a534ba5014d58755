/*
 * Hooks AspectJ load-time weaving into JavaRebel by replacing the static preprocessor held by
 * AspectJ's agent adapter with a wrapper. The wrapper passes classes through unchanged until the
 * first class arrives with a non-null loader. It then builds a JrAj from the weaving context of
 * any Aj that was installed before. When the AspectJ agent sits in the system class loader with
 * instrumentation available, weaving moves into a JavaRebel bytecode processor; otherwise the
 * wrapper delegates straight to JrAj.
 */
package com.talnolio.javarebel.aspectj;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import org.aspectj.weaver.loadtime.Agent;
import org.aspectj.weaver.loadtime.Aj;
import org.aspectj.weaver.loadtime.ClassPreProcessor;
import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.aspectj.weaver.loadtime.IWeavingContext;
import org.aspectj.weaver.loadtime.JrAj;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Allows the AspectJ load-time weaving (javaagent launched by aj5 or -javaagent:aspectjweaver.jar) to be used with
 * JavaRebel. Note that AspectJ weaver will still show <code>java.lang.Exception: AspectJ5 does not weave hotswapped
 * class</code> in the beginning, but this can be safely ignored.
 */
public class AspectJPlugin implements Plugin {

  /**
   * Any Throwable, including a missing field or a stored value that is not an Aj, is logged and
   * swallowed, so the adapter keeps whatever it held before.
   */
  public void preinit() {
    try {
      Field s_preProcessorField;
      try {
        s_preProcessorField = ClassPreProcessorAgentAdapter.class.getDeclaredField("s_preProcessor");
      } catch (NoSuchFieldException e) {
        // AspectJ 1.9 names the agent adapter's preprocessor field classPreProcessor
        s_preProcessorField = ClassPreProcessorAgentAdapter.class.getDeclaredField("classPreProcessor");
      }
      s_preProcessorField.setAccessible(true);

      IWeavingContext weavingContext = null;

      // The field is static, hence the null receiver; finding a JrAj already there makes repeated
      // calls leave the first wrapper in place.
      Aj oldAj = (Aj) s_preProcessorField.get(null);
      if (oldAj instanceof JrAj) {
        // already done
        return;
      }
      // With no earlier Aj, the weaving context stays null and JrAj is built with null.
      if (oldAj != null) {
        Field weavingContextField = Aj.class.getDeclaredField("weavingContext");
        weavingContextField.setAccessible(true);
        weavingContext = (IWeavingContext) weavingContextField.get(oldAj);
      }

      final IWeavingContext f_weavingContext = weavingContext;

      class ClassPreProcessorWrapper implements ClassPreProcessor {

        /**
         * Read without a lock on every preProcess call; only the addIntegrationProcessor call
         * re-checks it inside the synchronized block.
         */
        private volatile boolean registered = false;

        /**
         * A no-op placeholder that returns the bytes unchanged. In the agent-configured case it is
         * never replaced, so the adapter path stops weaving and only the integration processor
         * weaves.
         */
        private volatile ClassPreProcessor cpp = new ClassPreProcessor() {
          // we'll use this until classbytecodeprocessor is registered

          @Override
          public void initialize() {
          }

          @Override
          public byte[] preProcess(String className, byte[] bytes, ClassLoader loader, ProtectionDomain protectionDomain) {
            return bytes;
          }

          @Override
          public void prepareForRedefinition(ClassLoader loader, String className) {
          }
        };

        public ClassPreProcessorWrapper() {
        }

        @Override
        public void initialize() {
        }

        @Override
        public void prepareForRedefinition(ClassLoader loader, String className) {
          cpp.prepareForRedefinition(loader, className);
        }

        @Override
        public byte[] preProcess(String className, byte[] bytes, ClassLoader loader, ProtectionDomain protectionDomain) {
          // Classes with a null loader, such as bootstrap classes, never trigger registration.
          if (loader == null) {
            // no class loader: leave the class untouched and do not register yet
            return bytes;
          }
          if (!registered) {
            registerPreProcessor();
          }
          return cpp.preProcess(className, bytes, loader, protectionDomain);
        }

        private void registerPreProcessor() {
          if (!registered) {
            JrAj jrAj = new JrAj(f_weavingContext);
            jrAj.initialize();

            // The two branches are exclusive, so each class is woven by only one route.
            if (isAjAgentConfigured()) {
              ClassBytecodeProcessor cbp = new AjClassBytecodeProcessor(jrAj);
              synchronized (this) {
                if (!registered) {
                  IntegrationFactory.getInstance().addIntegrationProcessor(cbp, false);
                }
              }
            } else {
              // weave directly through JrAj
              cpp = jrAj;
            }
          }
          // Set in both branches so the JrAj setup and registration are not repeated on later
          // classes.
          registered = true;
        }
      }

      s_preProcessorField.set(null, new ClassPreProcessorWrapper());

    } catch (Throwable e) {
      LoggerFactory.getInstance().errorEcho(e);
    }
  }

  private static class AjClassBytecodeProcessor implements ClassBytecodeProcessor {

    /**
     * Non-null only while this thread is inside jrAj.preProcess, so classes loaded during weaving
     * are returned as they are.
     */
    private final ThreadLocal<Object> circ = new ThreadLocal<>();

    private final JrAj jrAj;

    public AjClassBytecodeProcessor(JrAj jrAj) {
      this.jrAj = jrAj;
    }

    public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
      if (classname.startsWith("org.aspectj") || classname.startsWith("org/aspectj") || circ.get() != null) {
        // skip AspectJ's own classes and recursive weaving
        return bytecode;
      }
      // The loader is matched by class name, so no Spring types are needed at compile time.
      if (cl.getClass().getName().equals("org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader")) {
        // classes of Spring's overriding class loader are not woven
        return bytecode;
      }
      try {
        circ.set(Boolean.TRUE);
        // The protection domain is not available here and is passed as null.
        bytecode = jrAj.preProcess(classname, bytecode, cl, null);
      } finally {
        circ.set(null);
      }
      return bytecode;
    }

  }

  /**
   * Checks whether the AspectJ agent is loaded by the system class loader and has instrumentation available.
   */
  private static boolean isAjAgentConfigured() {
    try {
      // Both conditions must hold; if getInstrumentation throws UnsupportedOperationException, the
      // catch below returns false.
      return ClassPreProcessorAgentAdapter.class.getClassLoader() == MiscUtil.getSystemClassLoader() && Agent.getInstrumentation() != null;
    } catch (UnsupportedOperationException e) {
      // instrumentation not available
      return false;
    }
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The plugin is enabled only when the agent adapter class can be found as a resource.
    return crs.getClassResource("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter") != null;
  }

  public String getId() {
    return "aspectj_plugin";
  }

  public String getName() {
    return "AspectJ Plugin";
  }

  public String getDescription() {
    return "Allows the AspectJ load-time weaving (javaagent launched by aj5 or " +
        "-javaagent:aspectjweaver.jar) to be used with JavaRebel. " +
        "Note that AspectJ weaver will still show " +
        "\"java.lang.Exception: AspectJ5 does not weave hotswapped class\" in the beginning, " +
        "but this can be safely ignored.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
