/*
 * Supplies the launcher template and script paths for a catalina-based install, each picked per
 * call by OS: batch files on Windows, bash scripts elsewhere.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class TomcatScripts implements ServerScripts
{
    @Override
    public String getScriptContent(final boolean isSticky) {
        if (EnvironmentUtil.isWindows()) {
            // Sets REBEL_HOME, puts the agent option before the existing JAVA_OPTS and passes on
            // every argument; when sticky it calls catalina-stickyJRebelTarget, where enable moves
            // the original script.
            return "@echo off\nset REBEL_HOME=${{jrebel.home.jar}}\nset JAVA_OPTS=-agentpath:%REBEL_HOME%${{jrebel.lib}} ${{java.extra.options}} %JAVA_OPTS%\n" + (isSticky ? "call \"%~dp0\\catalina-stickyJRebelTarget.bat\" %*" : "call \"%~dp0\\catalina.bat\" %*");
        }
        return "#!/bin/bash\nexport REBEL_HOME=\"${{jrebel.home.jar}}\"\nexport JAVA_OPTS=\"-agentpath:$REBEL_HOME${{jrebel.lib}} ${{java.extra.options}} $JAVA_OPTS\"\n" + (isSticky ? "`dirname $0`/catalina-stickyJRebelTarget.sh $@" : "`dirname $0`/catalina.sh $@");
    }
    
    @Override
    public String getOriginalScriptPath() {
        return EnvironmentUtil.isWindows() ? "bin\\catalina.bat" : "bin/catalina.sh";
    }
    
    @Override
    public String getStickyScriptPath() {
        return EnvironmentUtil.isWindows() ? "bin\\catalina-stickyJRebelTarget.bat" : "bin/catalina-stickyJRebelTarget.sh";
    }
    
    @Override
    public String getJRebelScriptPath() {
        return EnvironmentUtil.isWindows() ? "bin\\catalina-jrebel.bat" : "bin/catalina-jrebel.sh";
    }
}
