package com.talnolio.jrebel.remoting.configuration.builders.source;

import com.talnolio.jrebel.remoting.io.Source;

/**
 * A source of remoting configuration (rebel.xml or rebel-remote.xml) that ConfigurationBuilder
 * reads.
 */
public interface ConfigurationSource extends Source {
}
