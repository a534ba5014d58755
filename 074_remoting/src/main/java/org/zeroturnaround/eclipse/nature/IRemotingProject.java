package org.zeroturnaround.eclipse.nature;

import java.net.URL;

/** The remoting settings of one project, as the core plug-in reads them. */
public interface IRemotingProject {

  /** Every URL configured for the project, selected or not; null when none is stored. */
  URL[] getConfiguredRemoteUrls();

  /** The selected URLs, space separated. */
  String getRemoteUrlsExternalForm();
}
