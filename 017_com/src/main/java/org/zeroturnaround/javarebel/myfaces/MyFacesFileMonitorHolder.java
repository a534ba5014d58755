/*
 * Keeps one FileMonitorAdapter per servlet context in a synchronized map with weak identity keys.
 * Both lookups first normalize the context: a wrapper whose class name contains
 * NoPluggabilityServletContext is replaced by the context in its sc field, so the wrapper and the
 * wrapped context share one adapter.
 */
package org.zeroturnaround.javarebel.myfaces;


import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class MyFacesFileMonitorHolder {

    private static final Map fileMonitors = 
        Collections.synchronizedMap(new WeakIdentityHashMap());
    
    private static final Logger log = LoggerFactory.getLogger("MyFaces");
    
    public static FileMonitorAdapter getOrCreate(RebelServletContext sc) {
        sc = convert(sc);
        
        // Locking the map across get and put stops two threads from creating different adapters
        // for one context. A synchronizedMap locks on itself, so this also excludes concurrent get
        // calls.
        synchronized (fileMonitors) {
            FileMonitorAdapter a = (FileMonitorAdapter)fileMonitors.get(sc);

            if (a == null) {
                a = new FileMonitorAdapter();
                fileMonitors.put(sc, a);
            }

            return a;
        }
    }
    
    /**
     * Never creates an adapter, so it returns null until getOrCreate has run for the same
     * normalized context.
     */
    public static FileMonitorAdapter get(RebelServletContext sc) {
        return (FileMonitorAdapter)fileMonitors.get(convert(sc));
    }

    private static RebelServletContext convert(
            RebelServletContext sc) {
        
        RebelServletContext rootSc = sc;
        
        // A null context passes through unchanged.
        if (sc != null) {
            Class c = sc.getClass();
            // The match is by class name, not by type, so any class whose name contains that text
            // is unwrapped.
            if (c.getName().contains("NoPluggabilityServletContext")) {
                
                try {
                    rootSc = (RebelServletContext)ReflectionUtil.getDeclaredField(
                            c, "sc").get(sc);
                    
                    log.info(new StringBuffer().
                            append("Using ").
                            append(MiscUtil.identityToString(rootSc)).
                            append(" instead of ").
                            append(MiscUtil.identityToString(sc)).
                            toString());
                } catch (Throwable t) {
                    // Any failure reading the field is only logged, and the wrapper itself stays
                    // the key.
                    log.info(new StringBuffer().
                            append("Could not get facade of servlet context ").
                            append(MiscUtil.identityToString(sc)).
                            toString());
                }
                
            }
        }
        
        return rootSc;
    }
    
}
