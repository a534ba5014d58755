package com.talnolio.jrebelbase.facade;

import java.util.ArrayList;
import java.util.List;

/**
 * The types that ReflectionFacade's method-owner search met without class info: the last such
 * class, and every such interface in the order met.
 */
class UnknownClasses {
  Class<?> unknownClass;
  final List<Class<?>> interfaces = new ArrayList<Class<?>>();
}
