package com.talnolio.jrebel.conf.bus.option;

import java.io.File;

import javax.swing.event.ChangeListener;

/**
 * A file setting of the wizard that screens can show and change.
 */
public interface FileOption {

  String getName();

  /** The file, null when none is set. */
  File get();

  void set(File file);

  /** Told after each change of the file. */
  void addChangeListener(ChangeListener listener);
}
