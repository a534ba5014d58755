/*
 * Contract for components that accept a finished LoggingEvent for logging.
 */
package com.talnolio.jrebel.bundled.org.slf4j.spi;

import com.talnolio.jrebel.bundled.org.slf4j.event.LoggingEvent;

public interface LoggingEventAware {
   void log(LoggingEvent event);
}
