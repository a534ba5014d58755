/*
 * Runs three probes. The first reads the catalina.jar manifest under lib. The second finds the
 * tomcat-jk jar and takes bracketed versions from the release notes. The third looks for a "tomcat
 * version" line in RELEASE-NOTES. Each locate method throws VersionReadException when TomEE or
 * tcServer jars are present. The two release-note rules also throw when server/lib/catalina.jar
 * has a readable manifest version. Those two return null when the text holds no version, and
 * resolveFallback always returns null.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves Apache Tomcat version.
 */
public class TomcatDetector extends ServerDetector {

    /**
     * Fixed-size list of the three probes, built once and returned as is by getRuleProviders.
     */
    private final Collection<ServerInfoSupplier> probes;

    public TomcatDetector() {
        this.probes = Arrays.asList(new ServerInfoSupplier[]{new TomcatDetectorProbe(this), new TomcatJkProbe(this), new TomcatReleaseNotesProbe(this)});
    }

    final ServerInfo locateTomcat() {
        assertNotTomEE();
        assertNotTcServer();
        String version = getReader().readManifestAttribute("Implementation-Version", "lib", "catalina.jar");
        return new ServerInfo(ServerEdition.TOMCAT, ServerVersion.parse(version));
    }

    /**
     * The resolve call throws VersionReadException when nothing matches, which means "not TomEE". Any
     * other exception propagates.
     */
    private void assertNotTomEE() {
        boolean isTomEE = true;
        try {
            getReader().resolve("lib", "tomee-catalina-*.jar");
        } catch (VersionReadException e) {
            isTomEE = false;
        }
        if (isTomEE) {
            throw new VersionReadException("It's TomEE, not Tomcat");
        }
    }

    /**
     * Same pattern as assertNotTomEE, applied to lib/tcServer*.jar: a jar that is found becomes a
     * VersionReadException.
     */
    private void assertNotTcServer() {
        boolean isTcServer = true;
        try {
            getReader().resolve("lib", "tcServer*.jar");
        } catch (VersionReadException e) {
            isTcServer = false;
        }
        if (isTcServer) {
            throw new VersionReadException("It's tcServer, not Tomcat");
        }
    }

    /**
     * Throws when the Implementation-Version of server/lib/catalina.jar can be read, so the two
     * release-note rules go on only when that read fails.
     */
    private void assertNotNewerTomcat() {
        boolean isTomEE = true;
        try {
            getReader().readManifestAttribute("Implementation-Version", "server", "lib", "catalina.jar");
        } catch (VersionReadException e) {
            isTomEE = false;
        }
        if (isTomEE) {
            throw new VersionReadException("It's newer version of Tomcat than processing by the rule");
        }
    }

    final ServerInfo locateTomcatJk() {
        assertNotTomEE();
        assertNotTcServer();
        assertNotNewerTomcat();
        // The result is discarded; the call only makes the rule fail with resolve's exception when
        // server/lib/tomcat-jk.jar is absent.
        getReader().resolve("server", "lib", "tomcat-jk.jar");
        ServerVersion matchedVersion = parseVersionFromNotes(getReader().readText("RELEASE-NOTES*.txt"));
        if (matchedVersion != null) {
            return new ServerInfo(ServerEdition.TOMCAT, matchedVersion);
        }
        return null;
    }

    final ServerInfo locateTomcatReleaseNotes() {
        assertNotTomEE();
        assertNotTcServer();
        assertNotNewerTomcat();
        String releaseNotes = getReader().readText("RELEASE-NOTES");
        // Case-insensitive; group 1 is the run of digits and dots after "tomcat version", so
        // "Tomcat Version 5.5.23" yields "5.5.23", and only the first match is used.
        Pattern versionPattern = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = versionPattern.matcher(releaseNotes);
        if (matcher.find()) {
            String version = releaseNotes.substring(matcher.start(1), matcher.end(1));
            return new ServerInfo(ServerEdition.TOMCAT, ServerVersion.parse(version));
        }
        return null;
    }

    /**
     * The regex allows spaces around digits and dots, as in "[ 1 . 2 ]". The brackets are cut off
     * and the inner text, spaces included, goes to ServerVersion.parse. For "[1.1] … [1.2] …
     * [1.1.5]", the first match sets latestVersion, and each later one replaces it only when
     * isGreaterThan returns true.
     */
    static ServerVersion parseVersionFromNotes(String releaseNotes) {
        // Looking for versions in brackets like [1.1] in release notes
        Matcher matcher = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(releaseNotes);
        ServerVersion latestVersion = null;
        // When isGreaterThan is false, including for equal versions, the earlier match is kept.
        // Returns null when there is no bracketed version.
        while (matcher.find()) {
            String versionWithBrackets = releaseNotes.substring(matcher.start(), matcher.end());
            ServerVersion currentVersion = ServerVersion.parse(versionWithBrackets.substring(1, versionWithBrackets.length() - 1));
            if (latestVersion == null) {
                latestVersion = currentVersion;
            } else {
                latestVersion = (currentVersion.isGreaterThan(latestVersion.getNumbers())) ? currentVersion : latestVersion;
            }
        }
        return latestVersion;
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        // There is no presence-only fallback for this edition.
        return null;
    }
}
