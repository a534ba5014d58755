package org.zeroturnaround.eclipse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The Eclipse plug-ins' log: the client log, plus the Eclipse error log for the failures the user
 * must see.
 */
public class RebelLog extends Log {

  private static final RebelLog DEFAULT = new RebelLog(RebelLog.class);

  public RebelLog(Class<?> klass) {
    super(klass);
  }

  private RebelLog(String name) {
    super(LoggerFactory.getLogger(name), true);
  }

  public static RebelLog getInstance(@NotNull Class<?> klass) {
    return new RebelLog(klass);
  }

  public static RebelLog getInstance(@NotNull String name) {
    return new RebelLog(name);
  }

  /** Logs an unexpected failure to the plug-in log. */
  public static void log(Throwable t) {
    DEFAULT.error(t);
  }

  /** Logs the failure to the plug-in log and to the Eclipse error log. */
  public static void eclipseError(String msg, Throwable t) {
    DEFAULT.error(msg, t);
    Bundle bundle = FrameworkUtil.getBundle(RebelLog.class);
    if (bundle != null) {
      Platform.getLog(bundle).log(new Status(IStatus.ERROR, bundle.getSymbolicName(), msg, t));
    }
  }
}
