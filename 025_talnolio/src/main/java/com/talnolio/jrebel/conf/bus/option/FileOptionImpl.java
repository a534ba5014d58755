package com.talnolio.jrebel.conf.bus.option;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A {@link FileOption} held in memory.
 */
public class FileOptionImpl implements FileOption {

  private final String name;
  private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
  private volatile File file;

  public FileOptionImpl(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public File get() {
    return file;
  }

  /** Listeners are told only when the file really changes. */
  public void set(File file) {
    File old = this.file;
    this.file = file;
    if (old == null ? file != null : !old.equals(file)) {
      ChangeEvent event = new ChangeEvent(this);
      for (ChangeListener l : listeners) {
        l.stateChanged(event);
      }
    }
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }
}
