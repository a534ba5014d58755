/*
 * Declares a contract for looking up, filtering, registering and describing BaseCookie entries
 * keyed by host, integer flags, path and a secure flag, with '/' fixed as the path separator.
 * Lookups return BaseCookie arrays. findAll, findWithFilter and register may throw
 * ListenerException, while tryRegister reports its outcome as a boolean.
 */
package com.talnolio.javarebel;

import java.util.Collection;

/**
 * ClassPathResolver constants and interface.
 *
 */
public interface ClassPathResolver {
    /** Path element separator char. */
    char SEPARATOR = "/".charAt(0);
    
    BaseCookie[] findAll(String host,int flags, String scope, String path)
    	throws ListenerException;
    
    BaseCookie[] findWithFilter(String host,
    		int flags, 
    		String path,
    		boolean secure,
    		HttpHeader header)
    	throws ListenerException;
    
    void register(String host,
    		int flags, 
    		String path,
    		boolean secure,
    		BaseCookie cookie)
    	throws ListenerException;
    
    void registerAll(Collection keyBases);

    boolean tryRegister(String host,
    		int flag, 
    		String path,
    		boolean secure,
    		BaseCookie cookie);

    BaseCookie[] findMatching(String host,
    		int port, 
    		String extension,
    		boolean exact,
    		BaseCookie[] keyBases);
    
    String describe(BaseCookie cookie);

  	String describeAll(BaseCookie[] keyBases);  
}
