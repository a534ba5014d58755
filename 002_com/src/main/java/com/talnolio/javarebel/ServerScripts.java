/*
 * Gives a server's launcher template plus three install-relative script paths that JRebelEnabler
 * resolves.
 */
package com.talnolio.javarebel;

public interface ServerScripts
{
    String getScriptContent(final boolean sticky);
    
    String getOriginalScriptPath();
    
    String getStickyScriptPath();
    
    String getJRebelScriptPath();
}
