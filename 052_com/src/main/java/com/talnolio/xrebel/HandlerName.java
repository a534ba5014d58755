package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;

/**
 * The handler argument of the request events, as source for the code that the processors generate:
 * a string literal "class#method".
 */
public class HandlerName {

  public static String literal(CtClass clazz, CtMethod method) {
    return "\"" + (clazz.getName() + "#" + method.getName()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
