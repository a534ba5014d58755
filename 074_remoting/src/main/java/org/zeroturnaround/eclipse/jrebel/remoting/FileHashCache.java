/*
 * Stores one String-to-String map per project as an Eclipse session property under QN_HASHCACHE,
 * so it lasts only for the current workspace session. getProjectCache creates and stores an empty
 * HashMap on first use, and setProjectCache and clearProjectCache ignore CoreException.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class FileHashCache {

    public static QualifiedName QN_HASHCACHE = new QualifiedName("org.zeroturnaround.eclipse.remoting", "fileHashCache");
    
    public static Map<String, String> getProjectCache(IProject project) {
        try {
            Map<String, String> cache = (Map) project.getSessionProperty(QN_HASHCACHE);
            if (cache == null) {
                cache = new HashMap<String, String>();
                setProjectCache(project, cache);
            }
            return cache;
        }
        catch (Exception e) {
            // If reading or storing the property fails, the caller gets a new WeakHashMap that is
            // never stored, so entries put into it are not seen by later calls.
            return new WeakHashMap<String, String>();
        }
    }

    public static void setProjectCache(IProject project, Map<String, String> cache) {
        try {
            project.setSessionProperty(QN_HASHCACHE, cache);
        }
        catch (CoreException e) {
            // ignore failures
        }
    }

    public static void clearProjectCache(IProject project) {
        try {
            project.setSessionProperty(QN_HASHCACHE, null);
        }
        catch (CoreException e) {
            // ignore failures
        }
    }    

}
