/*
 * Rewrites the bytecode of Spring's PathMatchingResourcePatternResolver with Javassist so
 * classpath pattern scans are filtered and the directories they visit are reported. When classpath
 * processing is enabled, process imports the packages the injected source names and rewrites
 * findPathMatchingResources in one of two ways. It then makes jar and VFS matching return empty
 * sets while JrScannerManager reports an active scan. Every run also hooks doRetrieveMatchingFiles
 * to report visited directories; unlike the other steps it does not catch NotFoundException, so a
 * missing method propagates out of process.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * org.springframework.core.io.support.PathMatchingResourcePatternResolver  processing
 * (removal/replacement of the scanning).
 */
public class PathMatchingResourcePatternResolverCBP extends JavassistClassBytecodeProcessor {

  /**
   * Imports come first because Javassist compiles the injected source strings against them;
   * disableJarScanning comes after the rewrite because in old mode it targets the copy that
   * rewrite creates.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (enableClassPathProcessing()) {
      cp.importPackage("org.springframework.core.annotation");
      cp.importPackage("org.springframework.core.io");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.core");
      cp.importPackage("org.zeroturnaround.javarebel.integration.spring.core");
      cp.importPackage("org.zeroturnaround.javarebel.support");

      if (useOldClassPathScanner()) {
        //old version
        processClassPathScanningOld(cp, ctClass);
      } else {
        processClassPathScanning(cp, ctClass);
      }
      disableJarScanning(cp, ctClass);
    }

    //register dirs which were scanned
    registerScannedDirs(ctClass);
  }

  // handles removal/replacement of ClassPathScanning-related stuff
  private void processClassPathScanning(ClassPool cp, CtClass ctClass) throws Exception {

    // Chooses where the root resource is captured: from resolveRootDirResource's return value when
    // that method exists, otherwise from the argument of isJarResource.
    final boolean hasResolveMethod = hasMethod(ctClass, "resolveRootDirResource");

    try {
      CtMethod m = ctClass.getDeclaredMethod("findPathMatchingResources");

      // local stuff
      m.addLocalVariable("_rootDirPath", cp.get(String.class.getName()));
      m.addLocalVariable("_rootResource", cp.get(org.springframework.core.io.Resource.class.getName()));
      m.addLocalVariable("_scanHelper", cp.get(org.zeroturnaround.javarebel.support.ScanHelper.class.getName()));
      // Sets the added locals to null at entry, so the filter receives null for any value whose
      // capturing call has not run yet.
      m.insertBefore("_rootDirPath = null;_rootResource = null;_scanHelper = null;");

      // The replacements share state through the three locals: the addAll rewrite reads what the
      // other rewrites stored, so it relies on those calls running earlier in the method.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getResources".equals(m.getMethodName())) {
            // $proceed($$) performs the original call and keeps its result; the root directory
            // path and a scan helper for this class loader are derived from its first argument.
            m.replace("$_ = $proceed($$);" +
                "_rootDirPath = PathMatchingResourcePatternResolverUtil.getRootDirPath($1);" +
                "_scanHelper = IntegrationFactory.getInstance().getScanHelper(getClassLoader(), _rootDirPath);");
          } else if ("findMatchingResources".equals(m.getMethodName())) {
            // After the original call, a first-argument resource whose file URL is a directory is
            // reported as scanned.
            m.replace("$_ = $proceed($$);" +
                "java.net.URL url = $1.getURL();" +
                "if (ResourceUtils.isFileURL(url)) {" +
                "  java.io.File f = ResourceUtils.getFile(url);" +
                "  if (f.isDirectory()) {" +
                "    JrScannerManager.scannedDir(f);" +
                "  }" +
                "}");
          } else if ("resolveRootDirResource".equals(m.getMethodName())) {
            //rootDirResource is required for 'intermediate' directories like 'top1/top2/**/*.xml'
            //we need it to check contains intermediate dir anywhere in classpath
            m.replace("$_ = $proceed($$);" +
                "_rootResource = $_;");
          } else if (!hasResolveMethod && "isJarResource".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                "_rootResource = $1;");
          } else if ("addAll".equals(m.getMethodName())) {
            // Only the collection passed to addAll changes: it is replaced by the filtered one
            // built from the captured values.
            m.replace("$_ = $proceed(PathMatchingResourcePatternResolverUtil.filter(_scanHelper, _rootResource, _rootDirPath, $1));");
          }
        }
      });
    } catch (NotFoundException e) {
    }
  }

  /**
   * Keeps the original body under the name _findPathMatchingResources, which must be added before
   * setBody so the new wrapper body can call it by name and filter its result.
   */
  private void processClassPathScanningOld(ClassPool cp, CtClass ctClass) throws Exception {
    try {
      CtMethod origMethod = ctClass.getDeclaredMethod("findPathMatchingResources");
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_findPathMatchingResources", ctClass, null);
      ctClass.addMethod(copyMethod);

      origMethod.setBody(
          "{" +
          "  String rootDirPath = determineRootDir($1);" +
          "  Resource[] rootDirResources = getResources(rootDirPath);" +
          "  Resource[] result = _findPathMatchingResources($1);" +
          "  return PathMatchingResourcePatternResolverUtil.filter(this, rootDirPath, rootDirResources, result);" +
          "}");

    } catch (NotFoundException e) {
    }
  }

  private void disableJarScanning(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    try {
      // Inserted at entry, so during a scan the original jar lookup never runs and an empty set is
      // returned; $1 and $2 are only logged.
      ctClass.getDeclaredMethod("doFindPathMatchingJarResources").insertBefore(
          "if (JrScannerManager.isScanning()) {" +
          "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
          "  if (log.isEnabled())" +
          "    log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
          "  return Collections.EMPTY_SET;" +
          "}");
    } catch (NotFoundException e) {
    }

    try {
      cp.importPackage("org.zeroturnaround.javarebel.support");

      // In old mode the original body lives in the copy, so that is where the VFS call sites are.
      String methodName = useOldClassPathScanner() ? "_findPathMatchingResources" : "findPathMatchingResources";
      ctClass.getDeclaredMethod(methodName)
          .instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
              // Only VFS delegate calls are rewritten; while scanning, non-file URLs yield an
              // empty set and file URLs still proceed to the original call.
              if ("findMatchingResources".equals(m.getMethodName()) &&
                  "org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate".equals(m.getClassName())) {

                m.replace(
                    "Collection result = null;" +
                    "if (JrScannerManager.isScanning() && !ResourceUtils.isFileURL($1.getURL())) {" +
                    "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
                    "  if (log.isEnabled())" +
                    "    log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
                    "  result = Collections.EMPTY_SET;" +
                    "}" +
                    "if (result == null) {" +
                    "  result = $proceed($$);" +
                    "}" +
                    "$_ = result;");
              }
            }
          });

    } catch (NotFoundException e) {
    }
  }

  private void registerScannedDirs(CtClass ctClass) throws Exception {
    // Added whether or not classpath processing is enabled; the second parameter is handed to
    // JrScannerManager.scannedDir at every entry.
    ctClass.getDeclaredMethod("doRetrieveMatchingFiles")
        .insertBefore("JrScannerManager.scannedDir($2);");
  }

  private static boolean enableClassPathProcessing() {
    String propeerty = "rebel.spring.classpath";
    Configuration conf = ConfigurationFactory.getInstance();
    // An unset property means enabled; only a value getBoolean reads as false turns processing
    // off.
    return conf.getProperty(propeerty) == null || conf.getBoolean(propeerty);
  }

  private static boolean useOldClassPathScanner() {
    return ConfigurationFactory.getInstance().getBoolean("rebel.spring.classpath.old");
  }

  /**
   * getDeclaredMethod looks only at methods declared on this class, so inherited methods count as
   * absent.
   */
  private static boolean hasMethod(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredMethod(name);
      return true;
    } catch (NotFoundException e) {
    }
    return false;
  }
}
