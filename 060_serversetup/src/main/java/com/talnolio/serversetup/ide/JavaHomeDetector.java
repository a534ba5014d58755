package com.talnolio.serversetup.ide;

import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * Finds the Java home that a server ships (its "java.home" property) for a domain.
 */
public class JavaHomeDetector {

  public void detectJavaHome(Domain domain) {
    List<String> homes = domain.containerInfo.getExtraProperty("java.home");
    if (homes != null && !homes.isEmpty()) {
      domain.detectedJavaHome = Maybe.<JavaVM>some(new JavaHomeJVM(homes.get(0), new File(System.getProperty("java.io.tmpdir"))));
    }
  }
}
