/*
 * Typed accessors over BaseParams for connection settings: the connection manager timeout,
 * defaulting to 0, the connection manager class, and the preemptive authentication flag,
 * defaulting to false.
 */
package com.talnolio.javarebel;

public final class ConnectionParams extends BaseParams {

    static {
        String[] redirectParams = {"http.protocol.reject-relative-redirect", "http.protocol.allow-circular-redirects"};
    }

    public ConnectionParams() {
        super();
    }
    
    public ConnectionParams(ParameterStore parameterStore) {
       super(parameterStore);
    }

    public long getConnectionTimeout() {
        return getLongParameter("http.connection-manager.timeout", 0L);
    }

    /**
     * The stored value is cast to Class, so a value of another type throws ClassCastException.
     */
    public Class getConnectionManagerClass() {
        return (Class)this.getParameter("http.connection-manager.class");
    }
    
    public void setConnectionManagerClass(Class cls) {
        this.setParameter("http.connection-manager.class",cls);
    }
    
    public boolean isPreemptiveAuthentication() {
    	return getBooleanParameter("http.authentication.preemptive",false);
    }

}
