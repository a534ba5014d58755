/*
 * Stores named parameters in a lazily created map and resolves missing names through a chain of
 * parent stores. A store built without arguments takes its parent from the static provider via
 * getCurrent. Map and parent access is synchronized per store. The typed getters cast whatever
 * value they find, so a value of another type throws ClassCastException.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.apache.commons.logging.Log;
import com.talnolio.bundled.org.apache.commons.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

public class ParameterStore implements Serializable, Cloneable {
    private static final Log LOG = LogFactory.getLog(ParameterStore.class);
    /**
     * Source of the parent that the no-argument constructor uses.
     */
    private static ParameterStoreProvider defaultProvider = new ParameterStoreProvider();

    public static ParameterStore getCurrent() {
        return defaultProvider.get();
    }
    
    private ParameterStore parent = null;
    /**
     * Created on the first setParameter, so a store that was never set holds no map at all.
     */
    private HashMap         parameters = null;
    
    public ParameterStore(ParameterStore parent) {
        this.parent = parent;
    }
    
    public ParameterStore() {
        this(getCurrent());
    }

    public final synchronized void setParent(ParameterStore parent) {
        this.parent = parent;
    }
    
    /**
     * A null result, whether the name is missing or mapped to null, falls through to the parent;
     * for example, a child lacking x returns its parent's x, or null at the top of the chain.
     */
    public final synchronized Object getParameter(String name) {
        Object res=null;
        if ( this.parameters!=null )
            res = this.parameters.get(name);
        if ( res!=null )
            return res;
        if ( this.parent!=null )
            return this.parent.getParameter(name);
        else
            return null;
    }
    
    /**
     * Storing null does not hide a parent's value, because getParameter treats null as absent.
     */
    public final synchronized void setParameter(String name,Object value) {
        if ( this.parameters==null )
            this.parameters = new HashMap();
        this.parameters.put(name,value);
        if ( LOG.isDebugEnabled() )
            LOG.debug("Set parameter "+name+" = "+value);
    }
    
    public final long getLongParameter(String name,long defaultValue) {
        Object res = this.getParameter(name);
        if ( res==null )
            return defaultValue;
        else
            return ((Long)res).longValue();
    }

    public final int getIntParameter(String name,int defaultValue) {
        Object res = this.getParameter(name);
        if ( res==null )
            return defaultValue;
        else
            return ((Integer)res).intValue();
    }
    
    public final boolean getBooleanParameter(String name,boolean defaultValue) {
        Object res = this.getParameter(name);
        if ( res==null )
            return defaultValue;
        else
            return ((Boolean)res).booleanValue();
    }
    
    public final boolean isEnabled(String name) {
        return this.getBooleanParameter(name,false);
    }
    
    /**
     * An absent parameter counts as disabled here, the reverse of isEnabled.
     */
    public final boolean isDisabled(String name) {
        return !this.getBooleanParameter(name,false);
    }
    
    public Object clone() throws CloneNotSupportedException {
    	ParameterStore clone = null;
        // The map is copied, so later sets on either store stay separate, but the values
        // themselves and the parent are shared.
        clone = (ParameterStore)super.clone();
        if ( this.parameters!=null )
        	clone.parameters = (HashMap)this.parameters.clone();
        clone.setParent(this.parent);
        return clone;
    }
}
