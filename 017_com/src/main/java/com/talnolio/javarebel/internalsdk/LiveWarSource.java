/*
 * An exploded WAR directory exposing its root and WEB-INF classes as directory sources, its JAR
 * list, and JAR sources.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;
import java.util.Collection;

public interface LiveWarSource extends LiveSource {

  File getDir();

  void setJars(Collection jars);

  LiveDirSource getWebinfClasses();

  LiveDirSource getRoot();

  LiveJarSource newJarSource(File dir, File jar);
}
