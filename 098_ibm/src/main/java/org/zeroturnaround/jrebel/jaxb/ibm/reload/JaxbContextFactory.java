/*
 * Keeps the arguments a JAXBContextImpl was built with, together with a declared constructor
 * chosen only by parameter count, so that buildContext can create a fresh context from them.
 */
package org.zeroturnaround.jrebel.jaxb.ibm.reload;

import com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl;

import java.lang.reflect.Constructor;

public class JaxbContextFactory {
   private Object[] args;
   private Constructor<JAXBContextImpl> constructor;

   JaxbContextFactory(Object... args) {
      this.args = args;

      @SuppressWarnings("unchecked")
      Constructor<JAXBContextImpl> constructorList[] = (Constructor<JAXBContextImpl>[]) JAXBContextImpl.class.getDeclaredConstructors();
      for (Constructor<JAXBContextImpl> constructor : constructorList) {
         // Only arity is compared, so eight stored arguments pick an eight-parameter constructor.
         // If several match, the last in the array wins, and if none match the next check throws.
         if (constructor.getParameterTypes().length == this.args.length) {
            constructor.setAccessible(true);
            this.constructor = constructor;
         }
      }
      if (this.constructor == null) throw new RuntimeException("No suitable constructor found");
   }
   public JAXBContextImpl buildContext() throws Exception {
      return constructor.newInstance(args);
   }
}
