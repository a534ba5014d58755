/*
 * Supplies the launcher template and script paths for a standalone-script install, each picked per
 * call by OS: batch files on Windows, bash elsewhere.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class WildflyScripts implements ServerScripts
{
    @Override
    public String getScriptContent(final boolean isSticky) {
        if (EnvironmentUtil.isWindows()) {
            // Same layout as the catalina template: REBEL_HOME is set, the agent option goes
            // before the existing JAVA_OPTS, and all arguments pass to standalone or, when sticky,
            // to standalone-stickyJRebelTarget.
            return "@echo off\nset REBEL_HOME=${{jrebel.home.jar}}\nset JAVA_OPTS=-agentpath:%REBEL_HOME%${{jrebel.lib}} ${{java.extra.options}} %JAVA_OPTS%\n" + (isSticky ? "call \"%~dp0\\standalone-stickyJRebelTarget.bat\" %*" : "call \"%~dp0\\standalone.bat\" %*");
        }
        return "#!/bin/bash\nexport REBEL_HOME=\"${{jrebel.home.jar}}\"\nexport JAVA_OPTS=\"-agentpath:$REBEL_HOME${{jrebel.lib}} ${{java.extra.options}} $JAVA_OPTS\"\n" + (isSticky ? "`dirname $0`/standalone-stickyJRebelTarget.sh $@" : "`dirname $0`/standalone.sh $@");
    }
    
    @Override
    public String getOriginalScriptPath() {
        return EnvironmentUtil.isWindows() ? "bin\\standalone.bat" : "bin/standalone.sh";
    }
    
    @Override
    public String getStickyScriptPath() {
        return EnvironmentUtil.isWindows() ? "bin\\standalone-stickyJRebelTarget.bat" : "bin/standalone-stickyJRebelTarget.sh";
    }
    
    @Override
    public String getJRebelScriptPath() {
        // On Windows this launcher path ends in .cmd, while the original and sticky paths end in
        // .bat.
        return EnvironmentUtil.isWindows() ? "bin\\standalone-jrebel.cmd" : "bin/standalone-jrebel.sh";
    }
}
