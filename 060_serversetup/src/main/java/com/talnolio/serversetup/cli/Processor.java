package com.talnolio.serversetup.cli;

import com.talnolio.serversetup.cli.exceptions.ProcessorException;
import com.talnolio.serversetup.cli.terminal.UserAcknowledger;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * One server setup run: recognises the server in the root folder, works out the files that enable
 * the agent (jrebel.jar) on the chosen domains, and writes them (keeping backups), only shows them
 * (dry run), or rolls them back. Each file is written or rolled back only when the acknowledger
 * agrees.
 */
public class Processor {

  private File jrebelPath;
  private File root;
  private boolean verbose;
  private boolean backup = true;
  private boolean dryRun;
  private boolean rollback;
  private boolean remote;
  private String[] domains;
  private String javaHome;
  private UserAcknowledger acknowledger;
  private PrintStream out = System.out;
  private PrintStream err = System.err;
  private List<ChangedFile> changeList = new ArrayList<ChangedFile>();

  public static ProcessorBuilder build() {
    return new ProcessorBuilder();
  }

  public List<ChangedFile> getChangeList() {
    return changeList;
  }

  public void process() throws ProcessorException, IOException {
    RuleSolver solver = new RuleSolver(root);
    if (!solver.solve() || solver.getContainerInfo().size() != 1) {
      throw new ProcessorException("Can't recognize the server container in " + root);
    }
    ContainerInfo info = solver.getContainerInfo().get(0);
    if (domains != null) {
      List<File> selected = new ArrayList<File>();
      for (String name : domains) {
        File found = null;
        for (File folder : info.getDomainFolders()) {
          if (folder.getName().equals(name)) {
            found = folder;
          }
        }
        if (found == null) {
          throw new ProcessorException("Domain not found: " + name);
        }
        selected.add(found);
      }
      info = info.withDomainFolders(selected.toArray(new File[selected.size()]));
    }
    AbstractModifier modifier = ModifierFactory.getInstance().make(info);
    if (modifier == null) {
      throw new ProcessorException(info + " is not supported");
    }
    if (verbose) {
      out.println("Server: " + info + " in " + info.getRoot());
      out.println("Modifier: " + modifier);
      if (javaHome != null) {
        out.println("Java home: " + javaHome);
      }
    }
    Properties envProperties = new Properties();
    if (remote) {
      envProperties.setProperty("rebel.remoting_plugin", "true");
    }
    List<ChangedFile> changes = modifier.process(ServerDSLContextFactory.getInstance().make(info.getRoot()), info, jrebelPath, envProperties);
    SimpleUpdater updater = new SimpleUpdater();
    String jarPath = FilenameUtils.normalize(jrebelPath.getAbsolutePath());
    for (ChangedFile change : changes) {
      File file = change.getDestinationFile();
      // A file that already names the agent's jar is set up; writing it again would add the agent twice.
      boolean setUp = file.isFile() && FileUtils.readFileToString(file, "UTF-8").contains(jarPath);
      if (dryRun) {
        out.println("--- " + file);
        out.println(change.getTextAsString());
        changeList.add(change);
      } else if (rollback) {
        // A file with a backup is restored; a start script without one that names the agent was
        // made by the setup and is deleted.
        if (!SimpleUpdater.getBackupFile(file).isFile() && !(change.isExecutable() && setUp)) {
          err.println("Nothing to roll back in " + file);
        } else if (acknowledger.getAcknowledgeFromUser("Roll back " + file + "?")) {
          updater.undoChanges(Collections.singletonList(change));
          changeList.add(change);
          print("Rolled back " + file);
        }
      } else if (setUp) {
        print("Already set up: " + file);
      } else if (acknowledger.getAcknowledgeFromUser("Write " + file + "?")) {
        List<ChangedFile> one = Collections.singletonList(change);
        if (backup) {
          updater.addBackups(one);
        }
        updater.applyChanges(one);
        changeList.add(change);
        print("Written " + file);
      }
    }
  }

  private void print(String line) {
    if (verbose) {
      out.println(line);
    }
  }

  public static class ProcessorBuilder {

    private final Processor processor = new Processor();

    public void setJRebelPath(File jrebelPath) throws ParseException {
      if (!jrebelPath.isFile()) {
        throw new ParseException("jrebel.jar not found: " + jrebelPath);
      }
      processor.jrebelPath = jrebelPath;
    }

    public void setRoot(File root) throws ParseException {
      if (!root.isDirectory()) {
        throw new ParseException("Server folder not found: " + root);
      }
      processor.root = root;
    }

    public void verbose() {
      processor.verbose = true;
    }

    public void disableBackup() {
      processor.backup = false;
    }

    public void setAcknowledger(UserAcknowledger acknowledger) {
      processor.acknowledger = acknowledger;
    }

    public void dryRun() {
      processor.dryRun = true;
    }

    public void rollback() {
      processor.rollback = true;
    }

    public void remote() {
      processor.remote = true;
    }

    public void setDomains(String[] domains) {
      processor.domains = domains;
    }

    public void setJavaHome(String javaHome) {
      processor.javaHome = javaHome;
    }

    public void setOut(PrintStream out) {
      processor.out = out;
    }

    public void setErr(PrintStream err) {
      processor.err = err;
    }

    public Processor create() {
      if (processor.root == null || processor.jrebelPath == null || processor.acknowledger == null) {
        throw new IllegalStateException("Server folder, jrebel.jar and acknowledger must be set");
      }
      return processor;
    }
  }
}
