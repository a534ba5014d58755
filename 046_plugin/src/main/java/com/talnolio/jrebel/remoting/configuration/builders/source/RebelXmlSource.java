package com.talnolio.jrebel.remoting.configuration.builders.source;

import com.talnolio.jrebel.remoting.io.FileSource;

import java.io.File;

/** The rebel.xml file of a module; its root is the folder that holds it. */
public class RebelXmlSource extends FileSource implements ConfigurationSource {

  public RebelXmlSource(File file) {
    super(file.getParentFile(), file);
  }
}
