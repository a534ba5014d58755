/*
 * Checks getCommands for a call to unmodifiableSet. If none is found, each Set iterator obtained
 * inside getCommand is wrapped in an iterator that restarts over the same collection after a
 * ConcurrentModificationException. The injected bytecode calls the static factory by its class
 * name.
 */
package org.zeroturnaround.javarebel.integration.felix;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CommandProcessorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, final CtClass cc) throws Exception {
    // A one-element array is used because the anonymous editor cannot assign to a local variable.
    final boolean[] isSynched = new boolean[] { false };
    cc.getDeclaredMethod("getCommands").instrument(new ExprEditor() {
      public void edit(MethodCall m) {
        if (m.getMethodName().equals("unmodifiableSet")) {
          isSynched[0] = true;
        }
      }
    }); 

    if (!isSynched[0]) {
      LoggerFactory.getLogger("Felix").info("Patching map iteration in CommandProcessorImpl");
      cc.getDeclaredMethod("getCommand").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("iterator") && m.getClassName().equals("java.util.Set")) {
            // $0 is the set and $proceed($$) is its original iterator, so the wrapper can ask the
            // set for a new iterator later.
            m.replace("{" +
              "  $_ = " + CommandProcessorImplCBP.class.getName() + "#createCmeSafeIterator($0, $proceed($$));" +
            "}");
          }
        }
      }); 
    }
  }
  
  @SuppressWarnings("unchecked")
  public static <T> Iterator<T> createCmeSafeIterator(final Collection<T> collection, final Iterator<T> iterator) {
    return new Iterator() {
      private Iterator iter = iterator;
      // Counts restarts over the iterator's whole life, not per call to next.
      private int resets = 0;

      public boolean hasNext() {
        return iter.hasNext();
      }

      public Object next() {
        try {
          return iter.next();
        }
        catch (ConcurrentModificationException e) {
          // A restart begins again at the collection's first element, so elements already returned
          // can be returned again. If the fresh iterator is empty, the original exception is
          // rethrown.
          resetIterator(e);
          if (!iter.hasNext()) {
            throw e;
          }
          return next();
        }
      }

      public void remove() {
        iter.remove();
      }
      
      private void resetIterator(ConcurrentModificationException e) {
        resets++;
        // Ten restarts are allowed; the eleventh exception is thrown to the caller.
        if (resets > 10) {
          throw e;
        }
        iter = collection.iterator();
      }
    };
  }
}
