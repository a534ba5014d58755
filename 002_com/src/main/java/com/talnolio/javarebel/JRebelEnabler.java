/*
 * Command-line logic that turns the agent on or off for an installed application server, or prints
 * setup hints for build tools. enable treats SPRINGBOOT, MAVEN and GRADLE as hint requests. Any
 * other argument is an installation path, which ContainerDetector identifies and ServerRegistry
 * maps to a ServerScripts. Non-sticky mode writes a separate launcher next to the startup script;
 * sticky mode renames the startup script to the sticky path and writes the launcher in its place.
 * disable checks which of those files exist and undoes the change.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public final class JRebelEnabler
{
    /**
     * Chosen once by OS and appended directly after the agent directory, so it starts with a
     * separator; e.g. /opt/agent on Linux gives /opt/agent/lib/libjrebel64.so.
     */
    private static final String libPath = EnvironmentUtil.isWindows() ? "\\lib\\jrebel64.dll" : (EnvironmentUtil.isMac() ? "/lib/libjrebel64.dylib" : "/lib/libjrebel64.so");
    
    /**
     * Replaces every occurrence of the three placeholders with the absolute agent directory,
     * libPath and an empty extra-options string.
     */
    public static String renderScript(final ServerScripts server, final Path agentHome, final boolean sticky) {
        return server.getScriptContent(sticky).replace("${{jrebel.home.jar}}", agentHome.toAbsolutePath().toString()).replace("${{jrebel.lib}}", JRebelEnabler.libPath).replace("${{java.extra.options}}", "");
    }
    
    public static void enable(final boolean sticky, final String containerLocation) throws URISyntaxException, IOException {
        System.out.println("Enabling JRebel on " + containerLocation);
        // Resolved before the keyword checks because each hint prints the agent path.
        final Path agentHome = getAgentDirectory();
        // Matching is exact and case-sensitive, so "maven" is treated as a directory path.
        if ("SPRINGBOOT".equals(containerLocation)) {
            printSpringBootHint(agentHome);
            return;
        }
        if ("MAVEN".equals(containerLocation)) {
            printMavenHint(agentHome);
            return;
        }
        if ("GRADLE".equals(containerLocation)) {
            printGradleHint(agentHome);
            return;
        }
        final ServerScripts server = resolveServer(containerLocation);
        if (server == null) {
            return;
        }
        final File stickyFile = new File(containerLocation).toPath().resolve(server.getStickyScriptPath()).toFile();
        final File scriptFile = new File(containerLocation).toPath().resolve(server.getJRebelScriptPath()).toFile();
        final File originalScript = new File(containerLocation).toPath().resolve(server.getOriginalScriptPath()).toFile();
        // An existing sticky or launcher file means the agent is already enabled in some mode;
        // both checks apply whichever mode was requested, and nothing is written.
        if (stickyFile.exists()) {
            System.out.println("JRebel is already enabled in sticky mode. Use " + server.getOriginalScriptPath() + " to start the server with JRebel agent.");
            return;
        }
        if (scriptFile.exists()) {
            System.out.println("JRebel is already enabled. Use " + server.getJRebelScriptPath() + " to start the server with JRebel agent.");
            return;
        }
        String content;
        File file;
        if (sticky) {
            // The original startup script is moved aside and replaced by the JRebel one
            content = renderScript(server, agentHome, true);
            file = originalScript;
            System.out.println("renaming " + originalScript.getAbsolutePath() + " to " + stickyFile.getAbsolutePath());
            // The rename comes before the write so the launcher can take the original's place; if
            // it fails, an IOException is thrown before any file is written.
            if (!originalScript.renameTo(stickyFile)) {
                throw new IOException("Failed to rename " + originalScript.getAbsolutePath() + " to " + stickyFile.getAbsolutePath());
            }
        }
        else {
            // Non-sticky mode leaves the original script alone and adds a launcher that calls it.
            file = scriptFile;
            content = renderScript(server, agentHome, false);
        }
        writeFile(content, file);
    }
    
    public static void disable(final String containerLocation) throws URISyntaxException, IOException {
        System.out.println("Disabling JRebel on " + containerLocation);
        final ServerScripts server = resolveServer(containerLocation);
        if (server == null) {
            return;
        }
        final File stickyScript = new File(containerLocation).toPath().resolve(server.getStickyScriptPath()).toFile();
        final File jrebelScript = new File(containerLocation).toPath().resolve(server.getJRebelScriptPath()).toFile();
        final File originalScript = new File(containerLocation).toPath().resolve(server.getOriginalScriptPath()).toFile();
        cleanupFiles(jrebelScript, stickyScript, originalScript);
    }
    
    /**
     * Null means a message was already printed; a server is accepted only if its detected
     * definition name is a ServerRegistry key, otherwise the supported-servers message is printed.
     */
    private static ServerScripts resolveServer(final String containerLocation) {
        final String containerName = new ContainerDetector().detect(containerLocation);
        if (containerName == null) {
            System.out.println("Failed to identify container from location: " + containerLocation);
            return null;
        }
        final ServerScripts server = ServerRegistry.servers.get(containerName);
        if (server == null) {
            System.out.println("Unsupported server. Supported servers are: " + ServerRegistry.servers.keySet());
            return null;
        }
        return server;
    }
    
    /**
     * FileWriter replaces any existing content and encodes with the platform default charset.
     */
    private static void writeFile(final String content, final File file) throws IOException {
        if (file.exists()) {
            System.out.println("overwriting file " + file.getAbsolutePath());
        }
        else {
            System.out.println("adding file " + file.getAbsolutePath());
        }
        final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(content);
        writer.close();
    }
    
    /**
     * Sticky mode is checked first: the launcher at the original path is deleted and the
     * moved-aside script is renamed back. Otherwise only the non-sticky launcher is deleted.
     */
    private static void cleanupFiles(final File jrebelScript, final File stickyFile, final File originalScript) throws IOException {
        if (stickyFile.exists()) {
            System.out.println("deleting file " + originalScript.getAbsolutePath());
            originalScript.delete();
            System.out.println("renaming file " + stickyFile.getAbsolutePath() + " to " + originalScript.getAbsolutePath());
            stickyFile.renameTo(originalScript);
        }
        else if (jrebelScript.exists()) {
            System.out.println("deleting file " + jrebelScript.getAbsolutePath());
            jrebelScript.delete();
        }
        else {
            System.out.println("JRebel is not enabled. Performed no changes.");
        }
    }
    
    /**
     * Puts the agent option into spring-boot.run.jvmArguments inside MAVEN_OPTS and appends the
     * current MAVEN_OPTS so existing options survive; only the quoting and variable syntax differ
     * by OS.
     */
    private static void printSpringBootHint(final Path agentHome) {
        System.out.println("Set the following Environment Variable and start your application as usual:");
        if (EnvironmentUtil.isWindows()) {
            System.out.println("set MAVEN_OPTS=-Dspring-boot.run.jvmArguments=\"-agentpath:" + agentHome.toAbsolutePath().toString() + JRebelEnabler.libPath + "\" %MAVEN_OPTS%");
        }
        else {
            System.out.println("export MAVEN_OPTS=-Dspring-boot.run.jvmArguments=\"-agentpath:" + agentHome.toAbsolutePath().toString() + JRebelEnabler.libPath + "\" $MAVEN_OPTS");
        }
    }
    
    /**
     * Prefixes MAVEN_OPTS the same way, so the agent option applies to the Maven JVM itself.
     */
    private static void printMavenHint(final Path agentHome) {
        System.out.println("Set the following Environment Variable and start your application as usual:");
        if (EnvironmentUtil.isWindows()) {
            System.out.println("set MAVEN_OPTS=-agentpath:" + agentHome.toAbsolutePath().toString() + JRebelEnabler.libPath + " %MAVEN_OPTS%");
        }
        else {
            System.out.println("export MAVEN_OPTS=\"-agentpath:" + agentHome.toAbsolutePath().toString() + JRebelEnabler.libPath + " $MAVEN_OPTS\"");
        }
        System.out.println();
        System.out.println();
        System.out.println("Visit https://manuals.example/standalone/launch-from-command-line.html for instructions about custom Maven plugins like Cargo Maven plugin.");
    }
    
    /**
     * Prints a jvmArgs line for a Gradle run task; taskName is left for the user to replace.
     */
    private static void printGradleHint(final Path agentHome) {
        System.out.println("For the Gradle Application plugin, use run tasks's jvmArgs property to add the following JVM option:");
        System.out.println("taskName.jvmArgs += '-agentpath:" + agentHome.toAbsolutePath().toString() + JRebelEnabler.libPath + "'");
        System.out.println();
        System.out.println();
        System.out.println("Visit https://manuals.example/standalone/launch-from-command-line.html for more details about Gradle Java plugin configuration.");
    }
    
    /**
     * Returns the directory that holds this class's code source; e.g. a location of
     * /opt/agent/agent.jar gives /opt/agent, which the hints and scripts use as the agent home.
     */
    private static Path getAgentDirectory() throws URISyntaxException {
        final URI protectionDomainLocation = JRebelEnabler.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        return new File(protectionDomainLocation).getParentFile().toPath();
    }
    
    /**
     * Lists the sticky option and the three keywords that enable recognises.
     */
    public static void printEnableUsage() {
        System.out.println("Usage: -enable-jrebel [-sticky] <CONTAINER_LOCATION>");
        System.out.println();
        System.out.println("Options:");
        System.out.println("-sticky - performs permanent configuration by re-routing application server main startup script");
        System.out.println();
        System.out.println("Arguments:");
        System.out.println("CONTAINER_LOCATION - full path of the installation root of application server. Supported servers are: Tomcat, Wildfly");
        System.out.println();
        System.out.println();
        System.out.println("When running standalone application without deploying to application server, use following constant keywords for CONTAINER_LOCATION:");
        System.out.println("\tSPRINGBOOT - Spring Boot application with Maven");
        System.out.println("\tMAVEN - general Maven application");
        System.out.println("\tGRADLE - general Gradle application");
        System.out.println();
    }
    
    /**
     * No sticky option here, because disable tells the mode from the files that exist.
     */
    public static void printDisableUsage() {
        System.out.println("Usage: -disable-jrebel <CONTAINER_LOCATION>");
        System.out.println();
        System.out.println("CONTAINER_LOCATION - full path of the installation root of application server. Supported servers are: Tomcat, Wildfly");
        System.out.println();
    }
}
