/*
 * Builds a plain-text diagnostics report about JRebel remoting for one project. The constructor
 * runs every section at once, so the report is complete when the object exists, and toString
 * returns it. Sections cover the stored remoting settings, whether the stored keys form a working
 * pair, project details, server reachability and, per module, its output path, facets and the
 * contents of rebel.xml and rebel-remote.xml. All text goes through write, which indents plain
 * lines and puts a blank line before headers that start with "**".
 */
package com.talnolio.javarebel.idea.plugin.remoting.diagnoser;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.openapi.compiler.CompilerPaths;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetType;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.remoting.ProjectState;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingComponent;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class Diagnose {

  private ProjectState state;
  private Project project;
  /**
   * Collects the report; only the write methods append to it.
   */
  private StringBuilder strb;
  private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzzz");

  public Diagnose(Project project, ProjectState state) {
    this.project = project;
    this.state = state;
    strb = new StringBuilder("***** JREBEL REMOTING DIAGNOSTICS *****\n" +
            "***** May contain sensitive data! Filter before sending to support! *****\n");
    try {
      // An exception escaping a section skips all later sections. Everything written so far is
      // kept, and an error line is appended.
      diagnose();
    } catch (Exception e) {
      write("Fatal error for Diagnoser: " + e);
      write("Please contact support@vendor.example");
    }
  }

  public void diagnose() {
    write("Time: " + format.format(new Date(System.currentTimeMillis())));
    outputState();
    outputKeysMatch();
    outputProject();
    outputServer();
    outputModules();
  }

  private void outputModules() {
    write("\n");
    Module[] modules = ModuleManager.getInstance(project).getModules();
    // Each module has its own try, so a failing module only adds an error line and the rest are
    // still listed.
    for (Module m : modules) {
      try {
        write("** ------- Module path " + m.getModuleFilePath() + " ------ ");
        write("Output: " + CompilerPaths.getModuleOutputPath(m, false));
        Facet[] facets = FacetManager.getInstance(m).getAllFacets();
        for (Facet facet : facets) {
          write("Facet: " + facet.getName());
          // Only JRebel facets have their configuration read; other facets are just named.
          if (facet.getType() instanceof JRebelFacetType) {
            JRebelFacetConfiguration conf = (JRebelFacetConfiguration) facet.getConfiguration();
            write("Auto generate rebel.xml to target dir? : " + conf.isGenerateRebel());
            if (conf.isGenerateRebel()) {
              write("WARNING: JRebel Remoting expects rebel files to also be available from source");
            }

            write("Include every module? : " + conf.isAllPaths());
          }
        }
        outputXML(m);
      } catch (Exception e) {
        RebelLog.error(e);
        write("Failed to get module data." + e.getMessage() + " (Stack available in idea.log)");
      }
    }
  }

  private void outputKeysMatch() {
    if (state != null) {
      // The raw hex strings are passed in, so verify does the decoding, and a missing or malformed
      // key counts as invalid.
      boolean valid = verify(state.getState().getPrivateKey(), state.getState().getPublicKey());
      write("Encryption keys valid: " + valid);
    }
  }

  private void outputXML(Module module) {
    write("** XML FILES FOR " + module.getName() + " :");

    // A null directory makes file.getPath() throw, which the outer catch reports as rebel.xml
    // missing from sources.
    VirtualFile file = RebelXmlUtils.findRebelXMLDir(module);
    try {
      write("rebel.xml file location: " + file.getPath());
      write("** REBEL.XML contents:");
      write(new File(file.getPath(), "rebel.xml"));
      try {
        File remotexml = new File(file.getPath(), "rebel-remote.xml");
        // A missing rebel-remote.xml is turned into an exception, so it gets the same message as a
        // failure to read that file.
        if (remotexml.isFile()) {
          write("rebel-remote.xml file location: " + remotexml.getPath());
          write("** REBEL-REMOTE.XML contents:");
          write(remotexml);
        } else {
          throw new FileNotFoundException();
        }
      } catch (Exception e) {
        write("rebel-remote.xml wasn't found next to rebel.xml");
      }
    } catch (NullPointerException e) {
      write("rebel.xml wasn't found from sources");
      write("rebel.xml needs to be available in source folder among with rebel-remote.xml during remoting.");
      write("In case of Maven projects, the XML should be placed to resource folder instead.");
    }
  }

  private void write(File file) {
    try {
      FileInputStream inputStream = new FileInputStream(file);
      try {

        // File contents are appended as they are, without the indent or header handling that
        // write(String) applies.
        strb.append(IOUtils.toString(inputStream));
      } finally {
        inputStream.close();
      }
    } catch (Exception e) {
      write(e.getMessage());
    }
  }

  private void outputServer() {
    write("** Server responding: ");
    try {
      // Only the first module's RemotingComponent is asked. An empty module array lands in the
      // catch below.
      Module module = ModuleManager.getInstance(project).getModules()[0];
      boolean available = module.getComponent(RemotingComponent.class).isServerAvailable();
      write("Server responding? : " + available);
    } catch (ArrayIndexOutOfBoundsException e) {
      write("Couldn't get any modules.");
    }
  }

  private void outputProject() {
    write("** Project details: ");
    if (project == null) {
      write("Project == null");
      return;
    }
    write("Project BaseDir: " + project.getBaseDir());
    write("Project File: " + project.getProjectFilePath());
    write("Project Name: " + project.getName());
    write("Project init? : " + project.isInitialized());
    write("Project open? : " + project.isOpen());
    write("Project default? : " + project.isDefault() + "");
  }

  private void outputState() {
    write("** Project remoting settings:");

    if (state == null) {
      write("ProjectState == null");
      return;
    }

    write("Autosync: " + state.isAutoSyncEnabled());
    try {
      // Only the key lengths are printed here, not the key text; a missing key is shown as null.
      write("Public key length : " + state.getState().getPublicKey().length());
    } catch (NullPointerException e) {
      write("Public key : null");
    }

    try {
      write("Private key length : " + state.getState().getPrivateKey().length());
    } catch (NullPointerException e) {
      write("Private key : null");
    }
    write("Encryption enabled? : " + state.isSecure());
    write("Ready to remote? : " + state.isReadyToRemote());
    // The URL goes through censorHost, so the host name does not appear in the report.
    write("URL : " + censorHost(state.getState().getUrl()));
  }

  /**
   * Make sure not to accidentally post server url
   */
  private String censorHost(String urlString) {
    try {
      URL url = new URL(urlString);
      StringBuilder strb = new StringBuilder(url.getProtocol());
      strb.append("://");
      strb.append("{Censored Host}");
      if (url.getPort() != -1) {
        strb.append(":");
        strb.append(url.getPort());
      }
      if (url.getPath() != null) {
        strb.append(url.getPath());
      }
      if (url.getQuery() != null) {
        strb.append(url.getQuery());
      }
      return strb.toString();
    } catch (MalformedURLException e) {
      return "[INVALID URL]" + urlString;
    }
  }

  private void write(String str) {
    // Lines that start with "**" are section headers and get a blank line before them. Every other
    // line is tab-indented under the last header.
    if (!str.startsWith("**")) { //on the same line
      str = "\t" + str;
    } else { //on the prev line
      str = "\n" + str;
    }
    strb.append(str + "\n");
  }

  private boolean verify(String privateKey, String publicKey) {
    // This blank line lands just before the "Encryption keys valid" line that outputKeysMatch
    // writes.
    write("\n");
    // Fixed test data is signed with the private key and checked with the public key, which shows
    // whether the two stored keys belong together. Any decoding or crypto exception counts as a
    // mismatch.
    final byte[] testData = "Tilulilu".getBytes();

    try {
      byte[] privateBytes = IoUtil.fromHex(privateKey);
      byte[] publicBytes = IoUtil.fromHex(publicKey);
      byte[] signature = RSAHelper.sign(testData, privateBytes);
      return RSAHelper.verify(testData, signature, publicBytes);
    } catch (Exception e) {
      return false;
    }
  }

  public String toString() {
    return strb.toString();
  }

}
