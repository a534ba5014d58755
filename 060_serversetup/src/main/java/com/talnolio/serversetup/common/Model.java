/*
 * Holds the chosen server container folder, jrebel jar and the ContainerInfo detected for that
 * folder, and reports every change to the Controller. setServerContainerFolder runs a RuleSolver
 * and accepts the folder only when exactly one container is recognised, then pushes its domain
 * folders and java.home values to the controller. apply and rollback first validate this state
 * plus the controller's current selections, configure a Processor builder from them, and hand it
 * to processForBuilder. That method runs the processor with stdout and stderr captured in memory
 * and stores the change list and captured bytes, which the getters expose until the next run.
 */
package com.talnolio.serversetup.common;

import com.talnolio.serversetup.cli.Processor;
import com.talnolio.serversetup.cli.exceptions.ProcessorException;
import com.talnolio.serversetup.cli.terminal.AutoAcknowledger;
import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public final class Model {

    private final Controller controller;
    private File serverContainerFolder;
    private File jrebelPath;
    private ContainerInfo containerInfo;
    private final File defaultJavaHome;
    /**
     * These three result fields stay null until the first apply or rollback reaches
     * processForBuilder, and are replaced on every run after that.
     */
    private List<ChangedFile> lastChangedFiles;
    private byte[] terminalOut;
    private byte[] terminalErr;

    public List<ChangedFile> getLastChangedFiles() {
        return lastChangedFiles;
    }

    public byte[] getTerminalOut() {
        return terminalOut;
    }

    public byte[] getTerminalErr() {
        return terminalErr;
    }

    /**
     * Null buffers count as empty, so before any run this returns just "\n"; bytes are decoded
     * with the platform default charset.
     */
    public String getLastTerminalOutAsString() {
        return (terminalOut == null ? "" : new String(terminalOut)) + "\n" +
                (terminalErr == null ? "" : new String(terminalErr));
    }

    /**
     * The jar is set before the folder, and both setters ignore null, so the controller already
     * receives show callbacks during construction and a null root or jar simply leaves that field
     * unset without a dialog.
     */
    public Model(Controller controller, File root, File jrebelJar, File defaultJavaHome) {
        if (controller == null) {
            throw new NullPointerException("Controller is null");
        }
        this.controller = controller;
        this.defaultJavaHome = defaultJavaHome;
        setJRebelPath(jrebelJar);
        setServerContainerFolder(root);
    }

    /**
     * Returns false without running when the preparation check fails or the builder rejects a
     * path; otherwise the result of processForBuilder. With autoAcknowledge an AutoAcknowledger
     * replaces the controller, so the processor never asks the user.
     */
    public boolean apply(boolean preview, boolean remote, boolean disableBackup, boolean autoAcknowledge) {
        if (!checkThatAllPrepared()) {
            return false;
        }
        Processor.ProcessorBuilder builder = Processor.build();
        try {
            builder.setJRebelPath(jrebelPath);
            builder.setRoot(this.containerInfo.getRoot());
        } catch (ParseException ex) {
            controller.showErrorDialog("Error", ex.getMessage());
            return false;
        }
        builder.verbose();
        if (disableBackup) {
            builder.disableBackup();
        }
        if (autoAcknowledge) {
            builder.setAcknowledger(new AutoAcknowledger());
        } else {
            builder.setAcknowledger(controller);
        }
        if (preview) {
            builder.dryRun();
        }
        // Domains go to the builder only for domain-based types and a Java home only for WAS,
        // matching the two selection checks in checkThatAllPrepared.
        if (this.containerInfo.getType().isDomainBased()) {
            List<String> domains = controller.getSelectedDomains();
            builder.setDomains(domains.toArray(new String[domains.size()]));
        }
        if (this.containerInfo.getType() == ServerType.WAS) {
            builder.setJavaHome(this.controller.getSelectedJavaHome());
        }
        if (remote) {
            builder.remote();
        }
        return processForBuilder(builder);
    }

    /**
     * Returns true only when both create and process finish without throwing; every failure is
     * shown as an error dialog and turned into false.
     */
    private boolean processForBuilder(Processor.ProcessorBuilder builder) {
        // Both buffers start at 16384 bytes and grow as needed, so large processor output is kept
        // whole.
        ByteArrayOutputStream outStr = new ByteArrayOutputStream(16384);
        ByteArrayOutputStream errStr = new ByteArrayOutputStream(16384);
        PrintStream out = null;
        PrintStream err = null;
        Processor processor = null;
        try {
            out = new PrintStream(outStr, true);
            err = new PrintStream(errStr, true);
            builder.setOut(out);
            builder.setErr(err);
            // If create throws, processor stays null and the finally block records "Not processed"
            // with an empty change list instead of reading the buffers.
            processor = builder.create();
            processor.process();
            return true;
        } catch (ProcessorException ex) {
            ex.printStackTrace();
            // Processor failures get their message wrapped in brackets after a prefix; any other
            // exception shows its bare message.
            this.controller.showErrorDialog("Error", "Exception dutring processing [" + ex.getMessage() + ']');
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.controller.showErrorDialog("Error", ex.getMessage());
            return false;
        } finally {
            closePrintStream(out);
            closePrintStream(err);
            if (processor == null) {
                this.lastChangedFiles = new ArrayList<ChangedFile>();
                this.terminalOut = "Not processed".getBytes();
                this.terminalErr = "".getBytes();
            } else {
                this.lastChangedFiles = processor.getChangeList();
                this.terminalOut = outStr.toByteArray();
                this.terminalErr = errStr.toByteArray();
            }
        }
    }

    /**
     * Shares apply's checks and selections but offers no preview, remote or backup options, always
     * runs verbose, and always asks the controller to acknowledge.
     */
    public boolean rollback() {
        if (!checkThatAllPrepared()) {
            return false;
        }
        Processor.ProcessorBuilder builder = Processor.build();
        try {
            builder.setJRebelPath(jrebelPath);
            builder.setRoot(this.containerInfo.getRoot());
        } catch (ParseException ex) {
            controller.showErrorDialog("Error", ex.getMessage());
            return false;
        }
        builder.verbose();
        if (this.containerInfo.getType().isDomainBased()) {
            List<String> domains = controller.getSelectedDomains();
            builder.setDomains(domains.toArray(new String[domains.size()]));
        }
        if (this.containerInfo.getType() == ServerType.WAS) {
            builder.setJavaHome(this.controller.getSelectedJavaHome());
        }
        builder.setAcknowledger(controller);
        builder.rollback();
        return processForBuilder(builder);
    }

    /**
     * Accepts null because the finally block may run before a stream was created; flushing first
     * ensures the buffers hold all written bytes before they are copied, and closeQuietly discards
     * any error from close.
     */
    private static void closePrintStream(PrintStream str) {
        if (str != null) {
            str.flush();
            IOUtils.closeQuietly(str);
        }
    }

    public File getCurrentServerContainerRoot() {
        return serverContainerFolder;
    }

    public File getCurrentJRebelArchive() {
        return jrebelPath;
    }

    /**
     * A null path is ignored and the previous jar is kept.
     */
    public void setJRebelPath(File jrebelPath) {
        if (jrebelPath != null) {
            this.jrebelPath = jrebelPath;
            controller.showJRebelPath(FilenameUtils.normalize(this.jrebelPath.getAbsolutePath()));
        }
    }

    /**
     * A null folder is ignored; when detection fails, finds nothing or finds several containers,
     * an error dialog is shown and the previous folder and ContainerInfo stay in place.
     */
    public void setServerContainerFolder(final File serverContainerFolder) {
        if (serverContainerFolder != null) {
            RuleSolver investigator = new RuleSolver(serverContainerFolder);
            if (investigator.solve()) {
                List<ContainerInfo> infoList = investigator.getContainerInfo();
                if (infoList.isEmpty()) {
                    controller.showErrorDialog("Error", "Can't figure out the server type");
                    return;
                }
                if (infoList.size() > 1) {
                    controller.showErrorDialog("Error", "Critical error! Multiple versions of container info! Contact developer!");
                    return;
                }
                containerInfo = infoList.get(0);
                // Folder and ContainerInfo are assigned together, only after a single container
                // was recognised, so they always describe the same folder.
                this.serverContainerFolder = serverContainerFolder;

                controller.showServerFolder(FilenameUtils.normalize(this.serverContainerFolder.getAbsolutePath()));
                controller.showServerContainerType(containerInfo.toString());

                // set domains
                List<File> domainFiles = new ArrayList<File>();
                // Non-domain types get an empty list, which replaces any domain list sent for an
                // earlier folder.
                if (containerInfo.getType().isDomainBased()) {
                    for (File d : containerInfo.getDomainFolders()) {
                        domainFiles.add(d);
                    }
                }
                controller.setDomainList(domainFiles);
                // set java homes
                List<String> javaHomes = containerInfo.getExtraProperty("java.home");
                List<File> javaHomeFiles = new ArrayList<File>();
                if (javaHomes != null) {
                    for (String s : javaHomes) {
                        javaHomeFiles.add(new File(s));
                    }
                }
                controller.setJavaHomeList(javaHomeFiles);
            }
            else {
                controller.showErrorDialog("Error", "Can't recognize the folder as a server container.");
            }
        }
    }

    /**
     * Checks run in order and stop at the first problem, showing one warning for it only; checking
     * containerInfo first means the later getType calls never see null.
     */
    private boolean checkThatAllPrepared() {
        // container
        if (containerInfo == null) {
            controller.showWarningDialog("The Server container is undefined",
                    "Please select a server container to be processed");
            return false;
        }
        // jrebel
        if (jrebelPath == null) {
            controller.showWarningDialog("jrebel.jar is not defined",
                    "You must provide path to jrebel.jar");
            return false;
        }
        // container
        if (this.serverContainerFolder == null) {
            controller.showWarningDialog("Container is not defined",
                    "You must provide container root folder");
            return false;
        }
        // domains
        List<String> selectedDomains = controller.getSelectedDomains();
        if (this.containerInfo.getType().isDomainBased() && selectedDomains.isEmpty()) {
            controller.showWarningDialog("Domains are not selected",
                    "You must select processing domain(s)");
            return false;
        }
        // javahome
        if (this.containerInfo.getType() == ServerType.WAS && this.controller.getSelectedJavaHome() == null) {
            controller.showWarningDialog("Java home is not selected",
                    "For WAS you have to define a Java folder to be used during processing");
            return false;
        }
        return true;
    }

    /**
     * Covers only the three fields and shows no dialogs; it ignores domain and Java home
     * selections, so true here does not guarantee that apply or rollback will pass their checks.
     */
    public boolean isReadyForProcessing() {
        return (this.containerInfo != null && this.serverContainerFolder != null && this.jrebelPath != null);
    }
}
