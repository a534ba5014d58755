/*
 * Two probes share one version reader. WebLogicHomeProbe passes the base directory.
 * WebLogicScriptProbe passes the domain home parsed from the start script, which the windows flag
 * selects. Both end in readWebLogicVersion, which builds a new ClasspathEntry rooted at that
 * directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * <p>
 * Detects WebLogic Server version from the manifest entry <code>Implementation-Version</code> of
 * <code>wlserver*&#47;server/lib/weblogic.jar</code>.</p>
 * <p>
 * The jar is looked up under the base directory, or under the <code>domain_home</code> set in
 * <code>startWebLogic.cmd</code> (Windows) or <code>startWebLogic.sh</code> (other systems).</p>
 */
public class WebLogicDetector extends ServerDetector {
    private final Collection<ServerInfoSupplier> probes;
    /**
     * Taken from os.name when the instance is built; setWindows replaces it and changes only which
     * start script is read.
     */
    private boolean windows = isWindowsHost();

    public WebLogicDetector() {
        this.probes = Arrays.asList(new ServerInfoSupplier[]{new WebLogicHomeProbe(this), new WebLogicScriptProbe(this)});
    }

    void setWindows(boolean windows) {
        this.windows = windows;
    }

    final ServerInfo locateWebLogicFromHome() {
        return readWebLogicVersion(getReader().getBaseDir());
    }

    protected ServerInfo readWebLogicVersion(File home) {
        ClasspathEntry reader = new ClasspathEntry(home);
        String version = reader.readManifestAttribute("Implementation-Version", "wlserver*", "server", "lib", "weblogic.jar");
        return new ServerInfo(ServerEdition.WEBLOGIC, new ServerVersion(version));
    }

    private String findPropertyLine(String script, Pattern domainRegex) {
        // CRLF becomes LF first, so Windows scripts split cleanly; the first line the regex
        // matches in full wins, and when no line matches, VersionReadException is thrown.
        String[] lines = getReader().readText(script).replace("\r\n", "\n").split("\n");

        for (String line : lines) {
            if (domainRegex.matcher(line).matches()) {
                int idx = line.indexOf('=');

                // Returns everything after the first '=', untrimmed: domain_home="/opt/wl/dom"
                // gives "/opt/wl/dom" with its quotes, which unquote then strips.
                return (idx < 0) ? line : line.substring(idx + 1);
            }
        }

        throw new VersionReadException();
    }

    final ServerInfo locateWebLogicFromScript() {
        // Both patterns are case-insensitive and allow leading whitespace, so DOMAIN_HOME and
        // domain_home both match.
        String domainHome;

        // search weblogic home directory from the start script
        if (windows) {
            // example
            // set DOMAIN_HOME=C:\servers\wlserver_103\mydomain
            domainHome = findPropertyLine("startWebLogic.cmd", Pattern.compile("^\\s*set\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
        } else {
            // example
            // domain_home="/j2ee/bea/wls/server/mydomain"
            domainHome = findPropertyLine("startWebLogic.sh", Pattern.compile("^\\s*domain_home\\s*=.*", Pattern.CASE_INSENSITIVE));
        }

        return readWebLogicVersion(new File(unquote(domainHome)));
    }

    private String unquote(String value) {
        // Strips one pair of double quotes only when both ends have one; a pair of quotes alone
        // becomes empty, while null, single-character and single-quoted values come back
        // unchanged.
        if (value != null && value.length() >= 2) {
            if (value.startsWith("\"") && value.endsWith("\"")) {
                return value.substring(1, value.length() - 1);
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        if (reader.exists(new String[]{"wlserver*", "server", "lib", "weblogic.jar"})) {
            return new ServerInfo(ServerEdition.WEBLOGIC);
        }
        return null;
    }

    private static boolean isWindowsHost() {
        // A missing os.name counts as non-Windows; Locale.ENGLISH keeps the lower-casing
        // independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("win");
    }
}
