package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.ILoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;

/**
 * One adapter per logger name, all sharing the single root logger built once at construction.
 * The adapters serve both relocated SLF4J copies, so the factory does too.
 */
public abstract class CachingLoggerFactory implements ILoggerFactory, com.talnolio.jrebel.bundled.org.slf4j.ILoggerFactory{
  
  private static final String PACKAGE_SEPARATOR = ".";

  private Map loggerMap =  new HashMap();
  private Logger rootLogger; // actual Rebel logger that delegates messages to SLF4J client
  
  public CachingLoggerFactory() {    
    // This runs before any subclass constructor body, so createRootLogger must not rely on
    // subclass fields.
    rootLogger = createRootLogger();
  }
  
  public JrSdkLoggerAdapter getLogger(String name) {
    // Lookup and insert happen under one lock, so concurrent callers always get the same adapter
    // for a name.
    synchronized (loggerMap) {
      JrSdkLoggerAdapter logger = (JrSdkLoggerAdapter)loggerMap.get(name);
      if(logger == null) {
        logger = createLogger(name);
        loggerMap.put(name, logger);
      }
      return logger;
    }
  }

  private JrSdkLoggerAdapter createLogger(String name) {
    return new JrSdkLoggerAdapter(rootLogger, name, getShortName(name));
  }

  /**
   * "a.b.Foo" gives "Foo", and a name without a dot stays whole. "ROOT" in any case gives null, so
   * that logger gets no prefix. A null name throws here.
   */
  private String getShortName(String name) {
    String shortName = name;
    if(!shortName.equalsIgnoreCase("ROOT")) {
      int lastIndexOf = shortName.lastIndexOf(PACKAGE_SEPARATOR);
      if(lastIndexOf>-1) {
        shortName = shortName.substring(lastIndexOf+PACKAGE_SEPARATOR.length());
      }
    } else {
      shortName = null;
    }
    return shortName;
  }

  protected abstract Logger createRootLogger();
}
