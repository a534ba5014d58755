/*
 * Scans raw class bytes for the ASCII timestamp prefix and passes only matching classes to the
 * shared timestamp remover; all other bytes are returned unchanged.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import java.nio.charset.Charset;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class GroovyClassCBP implements ClassBytecodeProcessor {

   private static final String TIMESTAMP_FIELD_PREFIX = "__timeStamp__239_neverHappen";
   private static final Logger log = LoggerFactory.getInstance();
   private static final Charset ASCII = Charset.forName("ASCII");
   private static final GroovyClassCBP$TimestampRemover timestampRemover = new GroovyClassCBP$TimestampRemover();


   public byte[] process(ClassLoader classLoader, String classResource, byte[] classBytes) {
      try {
         // The byte search is a cheap prefilter that avoids parsing most classes; the remover's
         // own name check decides which fields are actually removed.
         return MiscUtil.indexOf(classBytes, "__timeStamp__239_neverHappen".getBytes(ASCII)) == -1?classBytes:timestampRemover.process(classLoader, classResource, classBytes);
      } catch (Throwable e) {
         // Any Throwable is logged and the original bytes are returned, so a failure here leaves
         // the class as it was instead of dropping it.
         log.errorEcho("Class \'" + classResource + "\' could not be processed:", e);
         return classBytes;
      }
   }

   public int priority() {
      return 1;
   }
}
