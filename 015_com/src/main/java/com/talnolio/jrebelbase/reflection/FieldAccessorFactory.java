package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field manipulation is done using methods supplied by JRebel by default. 
 * 
 */
public class FieldAccessorFactory {
  
  /**
   * Static fields get DirectFieldAccessor; instance fields get FinalFieldAccessor, which picks its
   * delegate on first use.
   */
  public static BaseFieldAccessor newFieldAccessor(Field field, boolean finalAllowed) {
    
    if (Modifier.isStatic(field.getModifiers())) {
      return new DirectFieldAccessor(field, finalAllowed);
    }

    return new FinalFieldAccessor(field, finalAllowed);
  }
}
