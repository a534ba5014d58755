/*
 * Contract for code that supplies an IMarkerFactory along with a string accessor for that
 * factory's class.
 */
package com.talnolio.jrebel.bundled.org.slf4j.spi;

import com.talnolio.jrebel.bundled.org.slf4j.IMarkerFactory;

public interface MarkerFactoryBinder {

  IMarkerFactory getMarkerFactory();

  String getMarkerFactoryClassStr();

}
