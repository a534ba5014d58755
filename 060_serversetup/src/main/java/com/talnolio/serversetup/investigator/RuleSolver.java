package com.talnolio.serversetup.investigator;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.Version;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the server installed in a folder by the files each server type keeps there, and
 * collects its version, domain folders and shipped Java homes.
 */
public class RuleSolver {

  private static final Pattern WAS_VERSION = Pattern.compile("<version>\\s*([^<]+?)\\s*</version>");

  private final File root;
  private final List<ContainerInfo> containerInfo = new ArrayList<ContainerInfo>();

  public RuleSolver(File root) {
    this.root = root;
  }

  /**
   * False when the root is no folder; otherwise true, with one info per server type that matched.
   */
  public boolean solve() {
    containerInfo.clear();
    if (!root.isDirectory()) {
      return false;
    }
    try {
      String text = context().gotoFolder("wlserver").openTextFile(".product.properties").getOpenedTextFileAsString();
      Properties product = new Properties();
      product.load(new StringReader(text));
      String version = product.getProperty("WLS_PRODUCT_VERSION");
      if (version != null) {
        List<File> domains = subFolders(new File(root, "user_projects/domains"), "config/config.xml");
        containerInfo.add(new ContainerInfo(ServerType.WEBLOGIC, new Version(version), root,
            domains.toArray(new File[domains.size()]), new HashMap<String, List<String>>()));
      }
    } catch (NotFoundException e) {
      // not a WebLogic home
    } catch (IOException e) {
      // unreadable product file: not a WebLogic home
    }
    try {
      String text = context().gotoFolder("properties/version").openTextFile("WAS.product").getOpenedTextFileAsString();
      Matcher matcher = WAS_VERSION.matcher(text);
      if (matcher.find()) {
        List<File> servers = new ArrayList<File>();
        for (File profile : subFolders(new File(root, "profiles"), null)) {
          for (File cell : subFolders(new File(profile, "config/cells"), null)) {
            for (File node : subFolders(new File(cell, "nodes"), null)) {
              servers.addAll(subFolders(new File(node, "servers"), "server.xml"));
            }
          }
        }
        Map<String, List<String>> extra = new HashMap<String, List<String>>();
        File java = new File(root, "java");
        if (java.isDirectory()) {
          extra.put("java.home", Collections.singletonList(java.getAbsolutePath()));
        }
        containerInfo.add(new ContainerInfo(ServerType.WAS, new Version(matcher.group(1)), root,
            servers.toArray(new File[servers.size()]), extra));
      }
    } catch (NotFoundException e) {
      // not a WebSphere home
    }
    return true;
  }

  public List<ContainerInfo> getContainerInfo() {
    return containerInfo;
  }

  private ServerDSLContext context() {
    return ServerDSLContextFactory.getInstance().make(root);
  }

  /**
   * The sub folders of a folder (sorted by name) that hold the given file, or all of them when the
   * file is null.
   */
  private static List<File> subFolders(File folder, String requiredFile) {
    List<File> result = new ArrayList<File>();
    File[] children = folder.listFiles();
    if (children != null) {
      java.util.Arrays.sort(children);
      for (File child : children) {
        if (child.isDirectory() && (requiredFile == null || new File(child, requiredFile).isFile())) {
          result.add(child);
        }
      }
    }
    return result;
  }
}
