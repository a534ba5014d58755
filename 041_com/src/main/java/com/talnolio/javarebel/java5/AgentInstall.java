/*
 * Java agent entry point that prepares class reloading at JVM start. premain does its work only on
 * the first call and warns on later ones. It initialises AgentReloader and registers optional
 * package integrations. When pN lives on the boot class path, it redefines every class in pV.a
 * through its processor, then registers a bytecode hook and a transformer; otherwise it prints
 * setup instructions. Redefinition runs each map entry as a parallel task and falls back to one
 * class at a time when the batch fails. The reflected classRedefinedCount field is incremented per
 * class so the JVM's counter reflects these changes.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.AT;
import com.talnolio.javarebel.Cq;
import com.talnolio.javarebel.Dp;
import com.talnolio.javarebel.Ds;
import com.talnolio.javarebel.I;
import com.talnolio.javarebel.J;
import com.talnolio.javarebel.M;
import com.talnolio.javarebel.mC;
import com.talnolio.javarebel.pM;
import com.talnolio.javarebel.pN;
import com.talnolio.javarebel.pO;
import com.talnolio.javarebel.pV;
import com.talnolio.javarebel.pa;
import com.talnolio.javarebel.qm;
import com.talnolio.javarebel.qn;
import com.talnolio.javarebel.reload.AgentReloader;
import com.talnolio.javarebel.tU;
import com.talnolio.javarebel.uT;
import com.talnolio.javarebel.uV;
import com.talnolio.javarebel.vf;
import com.talnolio.javarebel.vg;
import com.talnolio.javarebel.vl;
import com.talnolio.javarebel.yP;
import com.talnolio.javarebel.yz;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class AgentInstall {

  private static final tU log = tU.getInstance("Core");

  /**
   * Looked up once during class initialisation; it stays null when the field is absent or access
   * is denied, and updateRedefinedCount then does nothing.
   */
  private static final Field classRedefinedCountField = findClassRedefinedCountField();

  private static boolean premainCalled = false;

  static Class pNClass;
  static Class stringClass;
  static Class classClass;

  private static Field findClassRedefinedCountField() {
    try {
      // The component type of a Class[] is Class.class, cached in classClass.
      final Class klass = classClass != null ? classClass : (classClass = new Class[0].getClass().getComponentType());
      Field f = klass.getDeclaredField("classRedefinedCount");
      f.setAccessible(true);
      return f;
    } catch (SecurityException e) {
      // field not accessible, counter updates are skipped
    } catch (NoSuchFieldException e) {
      // field not present on this JVM, counter updates are skipped
    }
    return null;
  }

  //called by java when we are started in agent mode
  public static void premain(String agentArgs, Instrumentation inst) throws IllegalAccessException,
      NoSuchMethodException, InvocationTargetException, NotFoundException {

    // Listing the same JAR twice as -javaagent calls premain again; the flag turns the second call
    // into a warning.
    if (premainCalled) {
      log.warnEcho("");
      log.warnEcho("You have multiple '" + Dp.getRebelJarPath() + "'s as -javaagent in your server startup script");
      log.warnEcho("");
      return;
    }
    premainCalled = true;
    try {
      // A NoClassDefFoundError is ignored silently; other failures are printed and startup
      // continues.
      AgentReloader.init(inst);
    } catch (NoClassDefFoundError e) {
      // nothing to do
    } catch (Throwable t) {
     t.printStackTrace();
    }
    qm.a();

    pM.a_2();    
	// Arguments are comma-separated package names, converted to slash form; for example "a.b,c.d"
	// registers "a/b" and "c/d", each with its own FindClassClassBytecodeProcessor.
	if (agentArgs != null && !"".equals(agentArgs)) {
		String[] packageList = agentArgs.split(",");
		for (int i = 0; i < packageList.length; i++) {
			String pkg = packageList[i].replace('.', '/');
			IntegrationFactory.getInstance().addIntegrationProcessor(pkg, new FindClassClassBytecodeProcessor());
		}
	}
	final Class pn = pNClass != null ? pNClass : (pNClass = new pN[0].getClass().getComponentType());
    ClassLoader parent = pn.getClassLoader();
    final Class klass = classClass != null ? classClass : (classClass = new Class[0].getClass().getComponentType());
    // Classes on the boot class path report a null class loader, like Class itself, so this holds
    // only when pN was loaded from the boot class path.
    boolean flatClassloader = parent == klass.getClassLoader();
    if (flatClassloader) {
      // redefine already loaded classes and register the hooks
      redefineClassesAtStartup(inst);
      registerBytecodeHook(inst);
      qn.c();
      addTransformer(inst);
    } else {
      File rebelJar = Dp.getRebelJarPath();
      // When the JAR sits in the working directory, the suggested option uses the bare file name
      // instead of the full path.
      boolean relative = rebelJar.getParentFile().equals(new File(System.getProperty("user.dir")));
      log.warnEcho("");
      log.warnEcho("");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("Please rename '" + rebelJar.getName() + "' to '" + pN.f_2() + ".jar'");
      log.warnEcho("or"
          + " add '-Xbootcla" + "sspath/a:" + (relative ? rebelJar.getName() : rebelJar.getPath())
          + "' to the command line!");
      log.warnEcho("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.warnEcho("");
      log.warnEcho("");
    }
    
    yP.premain();

    // Registration happens only for a URLClassLoader and runs while holding that loader's monitor.
    if (Dp.getSystemClassLoader() instanceof URLClassLoader) {
      final Class string = stringClass != null ? stringClass : (stringClass = new String[0].getClass().getComponentType());
      vl.checkAndReload(string);
      synchronized (Dp.getSystemClassLoader()) {
        yz.registerRebelClassLoader((URLClassLoader) Dp.getSystemClassLoader());
      }
    }
  }

  private static void redefineClassesAtStartup(Instrumentation inst) {
    // The pool size equals the number of available processors; each entry of pV.a becomes one task
    // of type a.
    I pool = J.a(Runtime.getRuntime().availableProcessors());
    try {
      List futures = new ArrayList();
      Entry entry;
      for (Iterator i = pV.a.entrySet().iterator(); i.hasNext();) {
        entry = (Entry) i.next();
        futures.add(pool.a(new a(entry)));
      }

      List tempList = new ArrayList();

      for (Iterator i = futures.iterator(); i.hasNext();) {
        M future = (M) i.next();
        ClassDefinition cd = (ClassDefinition) future.a();
        // Results are read in submission order, and null definitions are dropped.
        if (cd != null) tempList.add(cd);
      }

      ClassDefinition[] cda = (ClassDefinition[]) tempList.toArray(new ClassDefinition[tempList.size()]);

      try {
        // A single batch call is tried first; if it throws, the catch redefines classes one at a
        // time so one bad class does not stop the others, and it logs each failure with an exclude
        // hint.
        inst.redefineClasses(cda);
      } catch (Throwable e) {         
        log.error("Redefinition failed with", e);       
        // try to redefine them one by one
        boolean allSuccessful = true;
        for (int i = 0; i < cda.length; i++) {
          try {
            log.info("We try to redefine '{}'", new Object[] {cda[i].getDefinitionClass().getName()});
            inst.redefineClasses(cda[i]);
          } catch (Throwable tt) {
            allSuccessful = false;
            log.errorEcho("Failed to redefine class on startup '" + cda[i].getDefinitionClass().getName() + "'", tt);
            log.info("Add -Drebel.exclude_from_startup={} to hide the error", new Object[] {cda[i].getDefinitionClass().getName()});
          }
        }
        if (allSuccessful) {
        	log.info("Really all successful?");
        }
      }

      if (pO.j()) {
        // The counter is incremented for every class key in pV.a.
        for (Class klass : (Set<Class>) pV.a.keySet()) {
          incrementRedefinedCount(klass);
        }
      }

      vg.initializeAfterRedefinition();
    } catch (Throwable t) {
      Dp.logAndRethrow(t);
      return;
    } finally {
      // The pool is shut down in every case, including after a failure.
      pool.a();
    }
  }

  private static void registerBytecodeHook(Instrumentation inst) {
    pa.a(new c(inst));
  }

  private static void addTransformer(Instrumentation instr) {
    instr.addTransformer(new b());
  }

  private static void updateRedefinedCount(Class klass) {
	  // Ds.enter is paired with Ds.exit in the finally block.
	  Ds.enter();
	  try {
		  if (classRedefinedCountField != null) {
			  try {
				  // Read then written back plus one, e.g. 2 becomes 3; both access errors are only
				  // logged.
				  int redefCount = classRedefinedCountField.getInt(klass);
				  classRedefinedCountField.setInt(klass, redefCount + 1);
			  } catch (IllegalArgumentException e) {
				  log.error(null, e);
				  } catch (IllegalAccessException e) {
					  log.error(null, e);
				  }
		  }
	} finally {
		Ds.exit();
	}
}

  private static byte[] instrumentBytes(Class klass, ClassBytecodeProcessor transformer) {
    byte[] bytecode = Cq.a(klass);

    // When pO.a() holds, the class structure is recorded from the untransformed bytes before the
    // processor runs.
    if (pO.a()) vf.a(klass, readClassStructure(bytecode));

    byte[] nb = transformer.process(klass.getClassLoader(), klass.getName(), bytecode);

 
    log.dump("refl", nb);

    return nb;
  }

  private static uT readClassStructure(byte[] bytecode) {
    uV cn = new uV();
    mC cr = new mC(bytecode);
    // The reader feeds an AT adapter that fills the uV node, which then yields the structure.
    cr.a(new AT(cn, null), 1);
    return cn.a();
  }

  static byte[] getRedefinedBytes(Class klass, ClassBytecodeProcessor transformer) {
    return instrumentBytes(klass, transformer);
  }

  static tU getLog() {
    return log;
  }

  static void incrementRedefinedCount(Class klass) {
    updateRedefinedCount(klass);
  }

}  // class
