/*
 * Privileged action that copies a same-named static field from a source class to a target class,
 * converting the value for the target with CastConverter. It returns true when any lookup, read,
 * conversion or write throws, and false after a successful copy. InterfaceFieldInitializer passes
 * the reloaded class as the source and the origin class as the target.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

final class InterfaceFieldInitAction implements PrivilegedAction {
    final Class sourceClass;
    final String fieldName;
    final Class targetClass;
    
    InterfaceFieldInitAction(Class sourceClass, String fieldName, Class targetClass) {
      this.sourceClass = sourceClass;
      this.fieldName = fieldName;
      this.targetClass = targetClass;
    }
    
    public Boolean copyFieldValue() {
      try {
        Field src = sourceClass.getDeclaredField(fieldName);
        Field dst = targetClass.getDeclaredField(fieldName);
        
        Object value = UnsafeFieldSupport.readField(src, null);
        value = CastConverter.convertArgument(value, targetClass);      
        UnsafeFieldSupport.writeField(dst, null, value);
      } catch (Exception e) {
        return true;
      }
      return false;
    }
    
    @Override
    public Object run() {
      return copyFieldValue();
    }
    
  }
