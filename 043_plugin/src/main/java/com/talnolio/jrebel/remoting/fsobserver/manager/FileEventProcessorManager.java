package com.talnolio.jrebel.remoting.fsobserver.manager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one {@link FileEventProcessor} per IDE project, by the project's name. The IDE side
 * creates the processors and names the projects.
 *
 * @param <T> the IDE's project type
 */
public abstract class FileEventProcessorManager<T> {

  private final Map<String, FileEventProcessor> processors = new ConcurrentHashMap<String, FileEventProcessor>();

  protected abstract FileEventProcessor createFileEventProcessor(T project);

  protected abstract String getName(T project);

  /** Starts watching the project; a processor it already had is disposed first. */
  public void createProcessor(T project) {
    dispose(project);
    FileEventProcessor processor = createFileEventProcessor(project);
    processors.put(getName(project), processor);
    processor.scheduleWatchInit();
  }

  public void dispose(T project) {
    FileEventProcessor processor = processors.remove(getName(project));
    if (processor != null) {
      processor.dispose();
    }
  }

  public void confChangedForProject(T project) {
    FileEventProcessor processor = processors.get(getName(project));
    if (processor != null) {
      processor.confChanged();
    }
  }

  /** Synchronizes the given projects now, watched or not. */
  public void syncChanges(Collection<T> projects) {
    for (T project : projects) {
      FileEventProcessor processor = processors.get(getName(project));
      if (processor == null) {
        processor = createFileEventProcessor(project);
      }
      processor.syncChanges();
    }
  }
}
