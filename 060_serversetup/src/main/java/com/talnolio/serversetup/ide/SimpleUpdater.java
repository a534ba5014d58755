package com.talnolio.serversetup.ide;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Enables the agent on a server's domains: works the changes out with a modifier, keeps a backup
 * of each file it overwrites (the file's name with ".backup") and writes or undoes the changes.
 */
public class SimpleUpdater {

  private static final String BACKUP_SUFFIX = ".backup";

  /**
   * One domain per domain folder of a domain-based server, else one domain without a location.
   */
  public List<Domain> getDomains(ContainerInfo info) {
    List<Domain> domains = new ArrayList<Domain>();
    if (info.getType().isDomainBased()) {
      for (File folder : info.getDomainFolders()) {
        domains.add(new Domain(info, folder));
      }
    } else {
      domains.add(new Domain(info, null));
    }
    return domains;
  }

  /**
   * The files that enable the agent on the given domains; nothing is written.
   */
  public List<ChangedFile> processEnableJRebel(ContainerInfo info, List<Domain> domains, AbstractModifier modifier, JRebel jrebel, ProgressMonitor monitor) throws IOException {
    try {
      List<File> folders = new ArrayList<File>();
      for (Domain domain : domains) {
        if (domain.isRealDomain()) {
          folders.add(domain.getLocation());
        }
      }
      ContainerInfo selected = info.getType().isDomainBased() ? info.withDomainFolders(folders.toArray(new File[folders.size()])) : info;
      return modifier.process(ServerDSLContextFactory.getInstance().make(info.getRoot()), selected, jrebel.getJarFile(), new Properties());
    } finally {
      monitor.done();
    }
  }

  public static File getBackupFile(File file) {
    return new File(file.getPath() + BACKUP_SUFFIX);
  }

  /**
   * The backups kept for the changed files, each as a change that restores its file.
   */
  public List<ChangedFile> getBackupsFor(List<ChangedFile> changes) throws IOException {
    List<ChangedFile> backups = new ArrayList<ChangedFile>();
    for (ChangedFile change : changes) {
      File backup = getBackupFile(change.getDestinationFile());
      if (backup.isFile()) {
        backups.add(new ChangedFile(backup, change.getDestinationFile(), FileUtils.readFileToString(backup, "UTF-8"), change.isExecutable()));
      }
    }
    return backups;
  }

  public void removeBackups(List<ChangedFile> changes) {
    for (ChangedFile change : changes) {
      FileUtils.deleteQuietly(getBackupFile(change.getDestinationFile()));
    }
  }

  /**
   * Copies each existing file that the changes overwrite to its backup.
   */
  public void addBackups(List<ChangedFile> changes) {
    for (ChangedFile change : changes) {
      File file = change.getDestinationFile();
      if (file.isFile()) {
        try {
          FileUtils.copyFile(file, getBackupFile(file));
        } catch (IOException e) {
          throw new IllegalStateException("Can't back up " + file, e);
        }
      }
    }
  }

  public void applyChanges(List<ChangedFile> changes) {
    for (ChangedFile change : changes) {
      File file = change.getDestinationFile();
      try {
        FileUtils.writeStringToFile(file, change.getTextAsString(), "UTF-8");
      } catch (IOException e) {
        throw new IllegalStateException("Can't write " + file, e);
      }
      if (change.isExecutable()) {
        file.setExecutable(true);
      }
    }
  }

  /**
   * A change without a source file, or a start script without a backup, made a new file, which is
   * deleted; any other file is restored from its backup, if there is one.
   */
  public void undoChanges(List<ChangedFile> changes) {
    for (ChangedFile change : changes) {
      File file = change.getDestinationFile();
      File backup = getBackupFile(file);
      if (change.getSourceFile() == null || (change.isExecutable() && !backup.isFile())) {
        FileUtils.deleteQuietly(file);
      } else if (backup.isFile()) {
        try {
          FileUtils.copyFile(backup, file);
        } catch (IOException e) {
          throw new IllegalStateException("Can't restore " + file, e);
        }
        FileUtils.deleteQuietly(backup);
      }
    }
  }
}
