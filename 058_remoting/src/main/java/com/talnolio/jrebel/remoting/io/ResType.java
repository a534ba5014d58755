package com.talnolio.jrebel.remoting.io;

/**
 * Where a synchronized file belongs on the server: a class folder or a web folder of rebel.xml.
 */
public enum ResType {
  classpath,
  web
}
