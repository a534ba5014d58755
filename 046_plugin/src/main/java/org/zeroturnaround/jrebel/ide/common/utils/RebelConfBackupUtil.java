package org.zeroturnaround.jrebel.ide.common.utils;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps a copy of a deleted rebel.xml or rebel-remote.xml so that it can be restored when JRebel
 * is enabled again: either in the rebel base (the backups of one module under its backup hash) or
 * in the module's own folder (one folder per IDE product). Failures are logged, not thrown.
 */
public class RebelConfBackupUtil {

  private static final Log log = Log.getInstance(RebelConfBackupUtil.class);

  private static final String REBEL_BASE_BACKUP_DIR = "xml-backups";
  private static final String PROJECT_BACKUP_DIR = ".rebel-backup";

  public enum Product {
    INTELLIJ("intellij");

    private final String dirName;

    Product(String dirName) {
      this.dirName = dirName;
    }
  }

  public enum Xml {
    REBEL_XML("rebel.xml"),
    REBEL_REMOTE_XML("rebel-remote.xml");

    private final String fileName;

    Xml(String fileName) {
      this.fileName = fileName;
    }

    /**
     * @return the kind of the given configuration file, null for any other file
     */
    public static Xml ofFile(File file) {
      for (Xml xml : values()) {
        if (xml.fileName.equals(file.getName())) {
          return xml;
        }
      }
      return null;
    }
  }

  private RebelConfBackupUtil() {
  }

  /**
   * @return a file-name safe hash of the given id, naming the id's backup folder in the rebel base
   */
  public static String backupHash(String backupId) {
    return DigestUtils.md5Hex(backupId.getBytes(StandardCharsets.UTF_8));
  }

  public static void backupToRebelBase(String hash, File xml) {
    backup(xml, new File(rebelBaseBackupDir(hash), xml.getName()));
  }

  public static void backupToProject(File moduleDir, File xml, Product product) {
    backup(xml, new File(projectBackupDir(moduleDir, product), xml.getName()));
  }

  /**
   * Puts the backup back in place of xml. See restore for the invariant token.
   */
  public static boolean restoreFromRebelBase(String hash, File xml, String invariantToken) {
    return restore(new File(rebelBaseBackupDir(hash), xml.getName()), xml, invariantToken);
  }

  /**
   * Puts the module folder's backup of the given kind into destDir. See restore for the invariant
   * token.
   */
  public static boolean restoreFromProject(File moduleDir, File destDir, Xml type, Product product, String invariantToken) {
    return restore(new File(projectBackupDir(moduleDir, product), type.fileName), new File(destDir, type.fileName), invariantToken);
  }

  private static File rebelBaseBackupDir(String hash) {
    return new File(new File(RebelFileLayout.getBaseDir(), REBEL_BASE_BACKUP_DIR), hash);
  }

  private static File projectBackupDir(File moduleDir, Product product) {
    return new File(new File(moduleDir, PROJECT_BACKUP_DIR), product.dirName);
  }

  private static void backup(File xml, File backup) {
    if (!xml.isFile()) {
      return;
    }
    try {
      Files.createDirectories(backup.getParentFile().toPath());
      Files.copy(xml.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log.info("Backed up {} to {}", xml, backup);
    } catch (IOException e) {
      log.warn("Could not back up " + xml + " to " + backup, e);
    }
  }

  /**
   * With an invariant token (the layout-free form of the XML, see XmlUtil.convertXMLToTextToken),
   * only a backup of that same content is restored.
   *
   * @return whether the backup was restored
   */
  private static boolean restore(File backup, File xml, String invariantToken) {
    if (!backup.isFile()) {
      return false;
    }
    try {
      if (invariantToken != null) {
        String content = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        if (!invariantToken.equals(XmlUtil.convertXMLToTextToken(content))) {
          log.info("Not restoring {}: its content differs from the generated one", backup);
          return false;
        }
      }
      Files.createDirectories(xml.getParentFile().toPath());
      Files.copy(backup.toPath(), xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
      log.info("Restored {} from {}", xml, backup);
      return true;
    } catch (Exception e) {
      log.warn("Could not restore " + xml + " from " + backup, e);
      return false;
    }
  }
}
