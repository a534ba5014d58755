package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for outgoing messages. The subclass's buildProperties builds the property map once, on the
 * first getProperties call, and later calls return that same map.
 */
public abstract class Message {
	private Map<String, Object> properties;

	abstract public String getIdentity();

	abstract public String getEvent();

	abstract public MessageType getType();

	abstract protected void buildProperties();

	public final Map<String, Object> getProperties() {
		// The map is assigned before buildProperties runs. If buildProperties throws, later calls
		// return the partly filled map without building it again.
		if (properties == null) {
			properties = new HashMap<String, Object>();
			buildProperties();
		}
		return properties;
	}

        /**
         * Valid only while buildProperties is running. Before the first getProperties call the map
         * is null, and this throws NullPointerException.
         */
        protected void putProperty(String name, Object value){
          properties.put(name, value);
        }
}
