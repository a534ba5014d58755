package com.talnolio.serversetup.ide.store;

import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the external server list in an XML properties file: each server's root folder and domain
 * folders ("" for a server without domains). Loading investigates each root again.
 */
public class ExternalServerStore {

  private final File file;

  public ExternalServerStore(File file) {
    this.file = file;
  }

  /**
   * The stored servers that are still recognised; an empty list when nothing is stored.
   */
  public List<ServerWithDomains> load() {
    List<ServerWithDomains> servers = new ArrayList<ServerWithDomains>();
    if (!file.isFile()) {
      return servers;
    }
    Properties properties = new Properties();
    try {
      InputStream in = new FileInputStream(file);
      try {
        properties.loadFromXML(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return servers;
    }
    for (int i = 0; properties.containsKey("server." + i + ".root"); i++) {
      RuleSolver solver = new RuleSolver(new File(properties.getProperty("server." + i + ".root")));
      if (!solver.solve() || solver.getContainerInfo().size() != 1) {
        continue;
      }
      ContainerInfo info = solver.getContainerInfo().get(0);
      List<Domain> domains = new ArrayList<Domain>();
      for (int j = 0; properties.containsKey("server." + i + ".domain." + j); j++) {
        String location = properties.getProperty("server." + i + ".domain." + j);
        domains.add(Domain.of(info, location.length() == 0 ? null : new File(location)));
      }
      servers.add(new ServerWithDomains(info, domains));
    }
    return servers;
  }

  public void save(List<ServerWithDomains> servers) {
    Properties properties = new Properties();
    for (int i = 0; i < servers.size(); i++) {
      ServerWithDomains server = servers.get(i);
      properties.setProperty("server." + i + ".root", server.info.getRoot().getAbsolutePath());
      for (int j = 0; j < server.domains.size(); j++) {
        File location = server.domains.get(j).location;
        properties.setProperty("server." + i + ".domain." + j, location == null ? "" : location.getAbsolutePath());
      }
    }
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        properties.storeToXML(out, "External servers");
      } finally {
        out.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Can't save " + file, e);
    }
  }
}
