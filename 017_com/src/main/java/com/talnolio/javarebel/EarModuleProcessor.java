/*
 * Registers every module of an exploded EAR directory with the host Activation. run calls
 * processEar, which requires META-INF/application.xml and adds META-INF/classes and each jar in
 * META-INF/lib as non-web modules. It then passes the descriptor to ConfigParser with this object
 * as the MessageSink. The sink callbacks treat their string argument as a module path: logError
 * and logDebug add non-web modules, logWithContext adds a web module, and logInfo and logWarn do
 * nothing. Each module path is resolved under both earDir and outputDir, and the module is skipped
 * unless its directory exists and ConfigReader returns a config for it.
 */
package com.talnolio.javarebel;

import java.io.File;

class EarModuleProcessor implements MessageSink {

  private final Activation host;

  private File earDir;
  private File outputDir;

  public EarModuleProcessor(Activation host, File earDir, File outputDir) {
    this.host = host;
    this.earDir = earDir;
    this.outputDir = outputDir;
  }

  
  private void processEar() {
    if (RebelLogger.isEnabled()) RebelLogger.log("Processing EAR '" + earDir + "'.");
    
    // Check for 'application.xml'
    File metaInfDir = new File(earDir, "META-INF");
    File applicationXml = new File(metaInfDir, "application.xml");
    // A missing descriptor aborts the whole EAR with IllegalStateException before any module is
    // added.
    if (!applicationXml.isFile()) {
      throw new IllegalStateException("'application.xml' not found in '" + earDir + "'.");
    }
    
    // Load classes
    File metaInfClasses = new File(metaInfDir, "classes");
    if (metaInfClasses.isDirectory()) {
      addModule("META-INF" + File.separator + "classes", false);
    }
    
    // Load libraries
    File metaInfLib = new File(metaInfDir, "lib");
    if (metaInfLib.exists()) {
      // Paths stay relative, for example META-INF/lib/a.jar, so addModule can resolve the same
      // path under both earDir and outputDir.
      String libPath = "META-INF" + File.separator + "lib" + File.separator;
      File[] libFiles = metaInfLib.listFiles(FileHelper.JAR_FILTER);
      for (int i = 0; i < libFiles.length; i++) {
        addModule(libPath + libFiles[i].getName(), false);
      }
    }
    
    // Parsing comes last, so class and library modules are registered before the modules that
    // application.xml names.
    ConfigParser.parse(RebelFileUtil.openInputStream(applicationXml), this);
  }

  public void logInfo(String message) {
    // Won't be used in this sink.
  }

  public void logWarn(String message) {
  }

  public void logError(String path) {
    if (RebelLogger.isEnabled()) RebelLogger.log("Found EJB module '" + path + "'");
    addModule(path, false);
  }

  public void logDebug(String path) {
    if (RebelLogger.isEnabled()) RebelLogger.log("Found Java module '" + path + "'");
    addModule(path, false);
  }

  public void logWithContext(String path, String context) {
    if (RebelLogger.isEnabled()) RebelLogger.log("Found Web module '" + path + "'");
    // The context argument is ignored; only the path matters, and the module is flagged as web.
    addModule(path, true);
  }

  private void addModule(String path, boolean web) {
    File moduleDirectory = new File(earDir, path);
    File compileOutputDirectory = new File(outputDir, path);
    
    // Does the mapped module exist
    if (!moduleDirectory.exists()) {
      // A missing module is logged without checking isEnabled and skipped rather than thrown, so
      // one bad entry does not stop the others.
      RebelLogger.log("Error! Module '" + path + "' defined in '" + "application.xml" + "' not found.");
      return;
    }
    
    // Parse module's own config.
    ParsedApplication config = ConfigReader.read(moduleDirectory);

    // A module without a readable config of its own is skipped silently.
    if (config == null) {
      return;
    }
    
    // Add module with correct name.
    ModuleLoader.addNamedModule(host, config.getName(), moduleDirectory, compileOutputDirectory, web);
    
    // Add module to list of modules in the main application.
    host.addModule(path, config.getName(), web);
  }

  static void run(EarModuleProcessor processor) {
    processor.processEar();
  }
}
