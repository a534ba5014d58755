/*
 * Hooks the AspectJ load-time weaving agent into the host framework's class-processing chain.
 * preinit reflectively reads the static preprocessor that the AspectJ agent adapter holds, takes
 * its weaving context, and swaps in a preprocessor that returns bytes unchanged. On its first
 * call, that preprocessor builds a new Aj with the saved context and registers a bytecode
 * processor with IntegrationFactory, which then does the weaving. checkDependencies enables the
 * plugin only when the agent adapter class can be found.
 */
package com.talnolio.javarebel.aspectj;

import java.lang.reflect.Field;

import org.aspectj.weaver.loadtime.Aj;
import org.aspectj.weaver.loadtime.ClassPreProcessor;
import org.aspectj.weaver.loadtime.IWeavingContext;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

public class AspectJPlugin implements Plugin {

  // Guards against re-entrant weaving on the same thread
  ThreadLocal circ = new ThreadLocal();
  /**
   * Class objects are looked up once through loadClass and reused on later preinit calls.
   */
  static Class cachedAgentAdapterClass;
  static Class cachedAjClass;

  public void preinit() {
    try {
        Field s_preProcessorField = (cachedAgentAdapterClass != null ? cachedAgentAdapterClass :
                (cachedAgentAdapterClass = loadClass("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter")))
                .getDeclaredField("s_preProcessor");
        s_preProcessorField.setAccessible(true);
        IWeavingContext oldIWeavingContext = null;
        // s_preProcessor is static, so it is read with a null target; if it is null,
        // weavingContext stays null and the new Aj gets a null context.
        Aj oldAj = (Aj) s_preProcessorField.get(null);
        if (oldAj != null) {
            Field weavingContextField = (cachedAjClass != null ? cachedAjClass :
                    (cachedAjClass = loadClass("org.aspectj.weaver.loadtime.Aj"))).getDeclaredField("weavingContext");
            weavingContextField.setAccessible(true);
            oldIWeavingContext = (IWeavingContext) weavingContextField.get(oldAj);
        }
        final IWeavingContext weavingContext = oldIWeavingContext;
        // Replace the agent's preprocessor with one that registers the weaver as an integration processor on first use
        s_preProcessorField.set(null, new ClassPreProcessor () {
            volatile boolean registered = false;
            public byte[] preProcess(String classname, byte[] bytes, ClassLoader loader) {
              // The flag is set before registration, so later agent calls skip straight to
              // returning the bytes.
              if (!registered) {
                registered = true;

                final Aj aj = new Aj(weavingContext);
                aj.initialize();

                IntegrationFactory.getInstance().addIntegrationProcessor(new ClassBytecodeProcessor() {
                  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
                    // Both dotted and slash-separated name forms are excluded, and a non-null circ
                    // means this thread is already weaving.
                    if ((!classname.startsWith("org.aspectj")) && (!classname.startsWith("org/aspectj")) && circ.get() == null) {
                      // Classes loaded through Spring's ContextOverridingClassLoader are not woven
                      if (!cl.getClass().getName().equals("org.springframework.context.support.ContextTypeMatchClassLoader$ContextOverridingClassLoader")) {
                        try {
                          // Set before weaving so classes loaded during weaving come back unwoven;
                          // the finally clears it even if preProcess throws.
                          circ.set(Boolean.TRUE);
                          return aj.preProcess(classname, bytecode, cl);
                        } finally {
                          circ.set(null);
                        }
                      }
                    }
                    return bytecode;
                  }
                }, false);
              }
              // The agent path never changes bytes; weaving happens only through the registered
              // processor.
              return bytes;
            }
            public void initialize() {
            }
        });

    } catch (Throwable e) {
      // Reflection failures and the NoClassDefFoundError from loadClass end up here and are only
      // logged.
      LoggerFactory.getInstance().errorEcho(e);
    }
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter") != null;
  }

  public String getId() {
    return "aspectj_plugin";
  }

  public String getName() {
    return "AspectJ Plugin";
  }

  public String getDescription() {
    return "Allows the AspectJ load-time weaving (javaagent launched by aj5 or -javaagent:aspectjweaver.jar) to be used with JavaRebel. Note that AspectJ weaver will still show \"java.lang.Exception: AspectJ5 does not weave hotswapped class\" in the beginning, but this can be safely ignored.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  static Class loadClass(String className) {
    try {
      // ClassNotFoundException is rethrown as an unchecked error so the ternaries in preinit need
      // no checked handling.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
