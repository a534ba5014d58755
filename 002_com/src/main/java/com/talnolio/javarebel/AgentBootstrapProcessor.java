/*
 * Rewrites, with Javassist, a class that declares loadClassAndStartAgent, transform,
 * redefineClasses, retransformClasses, addTransformer and removeTransformer, so that agent startup
 * and class transformation go through AgentOrchestrator and redefinition is bracketed by
 * RedefineTracker calls. process first runs instrumentClass. That method renames the original
 * loadClassAndStartAgent and transform methods and adds new methods under the old names that
 * delegate to the orchestrator. process then wraps redefineClasses and retransformClasses. When
 * the debug-retransform flag is set, retransformClasses gets a new body that retransforms one
 * class at a time, so a failure can be tied to its class.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import com.talnolio.jrebelbase.reorder.JRebelTransformer;
import com.talnolio.jrebelbase.util.RedefineTracker;

public class AgentBootstrapProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * The original method is moved to RENAMED_LOAD_METHOD_NAME and a new method is added under this
   * name, so callers that use this name reach the new method.
   */
  private static final String LOAD_METHOD_NAME = "loadClassAndStartAgent";
  private static final String RENAMED_LOAD_METHOD_NAME = "_jrLoadClassAndStartAgent";

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    instrumentClass(pool, cc);

    CtMethod m = cc.getDeclaredMethod("redefineClasses");

    // Each entry in the definitions array reports its class to enterRedefine; a null array skips
    // the loop and goes straight to the original body.
    m.insertBefore("if ($1 != null) {" +
        "  for (int i = 0; i < $1.length; i++) {" +
        "    " + RedefineTracker.class.getName() + ".enterRedefine($1[i].getDefinitionClass());" +
        "  }" +
        "}");
    // The true flag makes this code run as a finally block, so exitRedefine also runs when the
    // original body throws, and enter and exit calls stay paired.
    m.insertAfter(RedefineTracker.class.getName() + ".exitRedefine();", true);

    m = cc.getDeclaredMethod("retransformClasses");
    // The new body calls isRetransformClassesSupported, retransformClasses0 and the mNativeAgent
    // field by name, so the target class must declare them or compilation fails; trace is called
    // only when the class declares it. Each class is retransformed alone, so a failing class is
    // passed to RedefineTracker.error before the exception is rethrown. A null or empty array
    // returns before enterRetransform, so no exit call is owed.
    if (RebelFlags.getDebugRetransform() != null) {
      m.setBody("{" +
          (JavassistUtil.hasDeclaredMethod(cc, "trace") ? "  trace(\"retransformClasses\");" : "") +
          "  if (!isRetransformClassesSupported()) {" +
          "    throw new UnsupportedOperationException(\"retransformClasses is not supported in this environment\");" +
          "  }" +
          "  if ($1 == null || $1.length == 0) {" +
          "    return;" +
          "  }" +
          "  " + RedefineTracker.class.getName() + ".enterRetransform($1);" +
          "  try {" +
          "    for (int i = 0; i < $1.length; i++) {" +
          "      java.lang.Class c = $1[i];" +
          "      java.lang.Class[] single = new java.lang.Class[1];" +
          "      single[0] = c;" +
          "      try {" +
          "        retransformClasses0(mNativeAgent, single);" +
          "      } catch (RuntimeException e) {" +
          "        " + RedefineTracker.class.getName() + ".error(c, e);" +
          "        throw e;" +
          "      } catch (Error e) {" +
          "        " + RedefineTracker.class.getName() + ".error(c, e);" +
          "        throw e;" +
          "      }" +
          "    }" +
          "  } finally {" +
          "    " + RedefineTracker.class.getName() + ".exitRetransform();" +
          "  }" +
          "}");
    } else {
      // Without the flag the original body stays and is only bracketed; the finally-style
      // insertAfter runs exitRetransform on exceptions too.
      m.insertBefore(RedefineTracker.class.getName() + ".enterRetransform($1);");
      m.insertAfter(RedefineTracker.class.getName() + ".exitRetransform();", true);
    }
  }

  private void instrumentClass(ClassPool pool, CtClass cc)
      throws NotFoundException, CannotCompileException {
    cc.addInterface(pool.get(JRebelTransformer.class.getName()));

    CtMethod m = cc.getDeclaredMethod(LOAD_METHOD_NAME);
    // The rename must happen before addMethod below, or the new method would clash with the old
    // one by name and signature. The method is made public so code outside the class can call the
    // renamed original.
    m.setName(RENAMED_LOAD_METHOD_NAME);
    m.setModifiers(Modifier.setPublic(m.getModifiers()));

    String agentOrchestrator = AgentOrchestrator.class.getName();
    CtConstructor initializer = cc.getClassInitializer();
    // insertBefore makes init run at the start of static initialization, before the class's own
    // static code.
    initializer.insertBefore("{ " + agentOrchestrator + ".init(); }");

    // The replacement keeps the original name and parameters and hands the three arguments plus
    // this instance to AgentOrchestrator.start.
    cc.addMethod(CtNewMethod.make("private void " + LOAD_METHOD_NAME + "(String classname, String methodname, String optionsString) throws Throwable {" +
        "  " + agentOrchestrator + ".start(classname, methodname, optionsString, this);" +
        "}", cc));

    // transform is renamed the same way, so a new transform with the original signature can be
    // added below.
    m = cc.getDeclaredMethod("transform");
    m.setName("_jrDoTransform");
    List types = new ArrayList(Arrays.asList(m.getParameterTypes()));
    // _jrTransform always takes an Object as its first parameter. If the signature starts with
    // Module, that slot is replaced; otherwise an extra Object slot is prepended. Example:
    // (Module, A, B) becomes _jrTransform(Object, A, B), which calls
    // _jrDoTransform((java.lang.Module) $1, $2, $3). (A, B) becomes _jrTransform(Object, A, B),
    // which calls _jrDoTransform($2, $3) and ignores the first argument.
    boolean leadingModule = ((CtClass) types.get(0)).getName().equals("java.lang.Module");
    CtClass ol = pool.get(Object.class.getName());
    if (leadingModule) {
      types.set(0, ol);
    } else {
      types.add(0, ol);
    }
    // javassist numbers parameters from $1
    List arguments = new ArrayList();
    for (int i = 1; i <= types.size(); i++) {
      arguments.add("$" + i);
    }
    if (leadingModule) {
      arguments.set(0, "(java.lang.Module) $1");
    } else {
      arguments.remove(0);
    }
    cc.addMethod(CtNewMethod.make(Modifier.PUBLIC | Modifier.FINAL,
        m.getReturnType(), "_jrTransform",
        (CtClass[]) types.toArray(new CtClass[types.size()]),
        null,
        "{ return _jrDoTransform(" + StringUtils.join(arguments, ", ") + "); }",
        cc));
    // getParameterTypes is read from the renamed method, so the new transform has exactly the
    // original parameters; $$ forwards all of them, after this, to AgentOrchestrator.transform.
    cc.addMethod(CtNewMethod.make(m.getReturnType(), "transform",
        m.getParameterTypes(),
        null,
        "{" +
            "  return " + agentOrchestrator + ".transform(this, $$);" +
            "}",
        cc));

    // Only the (ClassFileTransformer, boolean) overload of addTransformer is passed through
    // RetransformCapableEditor.
    CtMethod addTransformerMethod = cc.getDeclaredMethod("addTransformer", pool.get(new String[]{
        ClassFileTransformer.class.getName(), boolean.class.getName()}));
    addTransformerMethod.instrument(new RetransformCapableEditor(this, agentOrchestrator));

    CtMethod removeTransformerMethod = cc.getDeclaredMethod("removeTransformer");
    removeTransformerMethod.instrument(new RetransformCapableEditor2(this, agentOrchestrator));
  }
}
