/*
 * Creates one JRebel start script in the bin folder of every domain of a WebLogic container,
 * filling a Windows or Unix template with macros and returning the scripts as ChangedFile entries.
 * process resolves each domain's bin folder through a per-domain context and picks the template
 * from the outer context's OS. isVersionSupported restricts this to WebLogic releases not reported
 * as before 9.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.exceptions.UnsupportedOSException;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class WeblogicModifier extends AbstractModifier {
  @Override
  public List<ChangedFile> process(ServerDSLContext context, ContainerInfo containerInfo, File jrebelPath, Properties envProperties) throws IOException {
    File[] domains = containerInfo.getDomainFolders();
    prepareStringForBatch(jrebelPath.getAbsolutePath());
    List<ChangedFile> result = new ArrayList<ChangedFile>();

    for (File f : domains) {
      Assertion.notNull(f);
      ServerDSLContext domainContext = ServerDSLContextFactory.getInstance().make(f);
      File theBinFolder = domainContext.gotoFolder("bin").getCurrentFolder();
      // Macros combine the outer context root with this domain's bin folder, so each domain gets
      // its own substitution set.
      Set<Macros> macroses = prepareMacroses(context.getRoot(), theBinFolder, jrebelPath, envProperties);

      // The OS comes from the outer context, not the domain context. Any OS other than Windows,
      // Linux or Mac OS throws, and files already collected for earlier domains are never
      // returned.
      switch (context.getOS()) {
        case WINDOWS:
          String windowsStarter = loadtextResource("weblogic_windows.txt");
          windowsStarter = replaceMacroses(windowsStarter, macroses);
          result.add(makeChangedFileAtTheSameFolder(theBinFolder, "startWeblogic-jrebel.cmd", windowsStarter, true));
          break;
        case LINUX:
        case MAC_OS:
          String linuxStarter = loadtextResource("weblogic_linux.txt");
          linuxStarter = replaceMacroses(linuxStarter, macroses);
          result.add(makeChangedFileAtTheSameFolder(theBinFolder, "startWeblogic-jrebel.sh", linuxStarter, true));
          break;
        default:
          throw new UnsupportedOSException(context.getOS().name() + " is not supported");
      }
    }

    return result;
  }

  @Override
  public boolean isVersionSupported(ContainerInfo info) {
    if (info.getType() == ServerType.WEBLOGIC) {
      // A WebLogic 8 install is rejected because versionBefore(9) holds, while 9 and later pass.
      // Any other server type falls through to false.
      return !info.getVersion().versionBefore(9);
    }
    return false;
  }

  @Override
  public String toString() {
    return "Weblogic Modifier v1.0";
  }
}
