package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Interface for the file system event monitors.
 */
public interface FileSystemMonitor {

  /**
   * Initializes this event monitor.
   *
   * @param  agentJar  agent archive.
   * @throws  Exception  if the monitor couldn't be initialized
   */
  void init(File agentJar) throws Exception;

  /**
   * Closes/destroys this event monitor.
   */
  void destroy();

  /**
   * Instructs the file system event monitor to listen to changes of this file.
   *
   * @param  file  the file to listen to changes to
   * @param  listener  the listener that will be called when a file or directory is changed.
   * @return  if this listener and file was registered
   *
   * @see  #unregister
   */
  boolean register(File file, FileEventListener listener);

  /**
   * Stops delivering events to the given listener.
   *
   * @param  listener  the listener that has earlier been registered
   * @return  if this listener was registered
   *
   * @see  #register
   */
  boolean unregister(FileEventListener listener);

  /**
   * Returns the priority of this event monitor.
   *
   * @return the priority of this monitor.
   */
  int getPriority();

  /**
   * Returns the name of the system property used to configure this monitor.
   *
   * @return the system property name that contains parameter
   */
  String getSystemParameterName();

  /**
   * Asks the monitor to hold back registering listeners until {@link #registerDelaydListeners} is called.
   */
  void delayRegisteringListeners();

  /**
   * Registers the listeners that were held back.
   *
   * @return if there were registered listeners
   */
  boolean registerDelaydListeners();

  /**
   * Notifies the monitor that the debugger has been detached.
   */
  void debuggerDetached();

  /**
   * @return 0 if no time known, otherwise time of last record
   */
  long getLastEventTime();
  
}
