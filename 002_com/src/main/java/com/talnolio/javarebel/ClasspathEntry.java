/*
 * Finds a file under a base directory by matching one glob per directory level, then reads it as
 * UTF-8 text, as a properties file, as a properties entry inside a jar, or as a manifest
 * attribute. Each reader first calls resolve, which takes the parts in order and requires exactly
 * one directory entry to match at each step. No match, several matches, or an I/O error during
 * lookup all become a VersionReadException, and so do read failures. exists turns that exception
 * into false. Manifests can come from a jar or from a directory that holds META-INF/MANIFEST.MF.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Reads version information from server jar files.
 */
public class ClasspathEntry {   
  private final File baseDir;
  
  public ClasspathEntry(File baseDir) {
    this.baseDir = baseDir;
  }
  
  public File getBaseDir() {
    return baseDir;
  }
  
  /**
   * Returns true only when every part matches exactly one entry; only VersionReadException is
   * caught, so other exceptions from resolve propagate.
   */
  public boolean exists(String... paths) {
    try {
      resolve(paths);
      return true;
    } catch (VersionReadException e) {
      return false;
    }
  }
  
  /**
   * With null or no parts the result is baseDir itself; for ("lib", "server-*.jar") it lists
   * baseDir with "lib", then lists that match with "server-*.jar", and each glob is tested against
   * entry names of the current directory only.
   */
  public File resolve(String... paths) {
    Path path = baseDir.toPath();
    
    if (paths != null) {
      for (String part : paths) {
        path = matchSingle(path, part);
      }
    }
    
    return path.toFile();
  }

  /**
   * Reads at most two entries from the filtered listing, which is enough to tell zero, one and
   * many matches apart; try-with-resources closes the stream on every exit.
   */
  private Path matchSingle(Path path, String glob) {
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, glob)) {
      Iterator<Path> i = stream.iterator();
      if (!i.hasNext()) {
        throw new VersionReadException("not found: " + path + "/" + glob);
      }
      
      Path result = i.next();
      if (i.hasNext()) {
        throw new VersionReadException("found too many of: " + path + "/" + glob);
      }
      
      return result;
    } catch (IOException e) {
      throw new VersionReadException("not found: " + path + "/" + glob, e);
    }
  }
  
  /**
   * Attempts to parse the file matched by the path parts specified.
   * 
   * @param paths the parts which are relative to the server home directory.
   * @return read string from the matched file.
   */
  public String readText(String... paths) {
    try {
      File file = resolve(paths);
      // Reads the whole file and decodes it as UTF-8.
      byte[] bytes = Files.readAllBytes(file.toPath());
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new VersionReadException(e);
    }
  }
  
  /**
   * propertyFile names an entry inside the jar; since the catch takes Exception, the "property not
   * found" exception thrown in the try is wrapped again, so the caller sees it as the cause of a
   * message naming the property and the jar.
   */
  public String readJarProperty(String propertyFile, String propertyName, String... paths) {
    File file = resolve(paths);
    try {
      Properties properties = loadJarProperties(file, propertyFile);
      String value = properties.getProperty(propertyName);
      if (value == null) {
        throw new VersionReadException("property not found: " + propertyName);
      }
      return value.trim();
    } catch (Exception e) {
      throw new VersionReadException("reading property " + propertyName + " from " + file, e);
    }
  }
  
  /**
   * The missing-property exception is thrown after the try, so unlike readJarProperty it reaches
   * the caller unwrapped; found values are trimmed.
   */
  public String readProperty(String propertyName, String... paths) {
    File file = resolve(paths);
    try {
      Properties properties = loadProperties(file);
      String value = properties.getProperty(propertyName);
      if (value != null) {
        return value.trim();
      }
    } catch (IOException e) {
      throw new VersionReadException("reading property '" + propertyName + "' from " + file, e);
    }
    throw new VersionReadException("property not found: " + propertyName);
  }
  
  public Properties readPropertyFile(String... paths) {
    File file = resolve(paths);
    try {
      return loadProperties(file);
    } catch (IOException e) {
      throw new VersionReadException("reading property file from " + file, e);
    }
  }
  
  private Properties loadProperties(File file) throws IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    }
  }

  public String readManifestAttribute(String attributeName, String... paths) {
    File file = resolve(paths);
    try {
      Manifest meta = loadManifest(file);
      String value = meta.getMainAttributes().getValue(attributeName);
      if (value == null) {
        throw new VersionReadException("manifest property not found: " + attributeName);
      }
      return value.trim();
    } catch (Exception e) {
      throw new VersionReadException("reading property " + attributeName + " from " + file, e);
    }
  }
  
  /**
   * A missing entry throws VersionReadException, which readJarProperty then wraps with the
   * property name and file.
   */
  private Properties loadJarProperties(File file, String jarEntry) throws Exception {
    try (JarFile jar = new JarFile(file)) {
      ZipEntry jarProps = jar.getEntry(jarEntry);
      if (jarProps == null) {
        throw new VersionReadException("entry " + jarEntry + " not found from " + file);
      }
      try (InputStream in = jar.getInputStream(jarProps)) {
        Properties properties = new Properties();
        properties.load(in);
        return properties;
      }
    }
  }
    
  /**
   * A directory is treated as an exploded archive, and a missing manifest file there fails as a
   * FileNotFoundException; otherwise the file is opened as a jar, and a jar without a manifest
   * raises VersionReadException.
   */
  private Manifest loadManifest(File file) throws Exception {
    if (file.isDirectory()) {
      try (InputStream in = new FileInputStream(new File(file, "META-INF/MANIFEST.MF"))) {
        return new Manifest(in);
      }
    }
    try (JarFile jar = new JarFile(file)) {
      Manifest manifest = jar.getManifest();
      if (manifest == null) {
        throw new VersionReadException("manifest not found from " + file);
      }
      return manifest;
    }
  }
}
