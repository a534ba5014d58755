/*
 * Builds a log4j appender that copies IDE warnings and errors caused by this plugin into the
 * plugin's own log. Each event that passes the WARN-and-above filter goes to addToLog. There it
 * becomes an IdeaLoggingEvent, either taken directly from the message or produced by reflectively
 * calling DialogAppender's extraction method. Only events whose throwable IdeErrorsDialog
 * attributes to the plugin id "JRebelPlugin" are kept. A static flag makes the first reflection
 * failure log its full stack trace, while later failures log only the exception message.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.diagnostic.DialogAppender;
import com.intellij.diagnostic.IdeErrorsDialog;
import com.intellij.diagnostic.LogMessage;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.extensions.PluginId;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.apache.log4j.varia.LevelRangeFilter;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

class IntellijNativeLog {
  private static final Log log = Log.getInstance(IntellijNativeLog.class);
  /**
   * Set to false after the first reflection failure, so later failures log only the exception
   * message instead of the full trace.
   */
  private static boolean logFullOnce = true;

  @NotNull
  static Appender createAppender() {
    AppenderSkeleton appender = new AppenderSkeleton() {
      @Override
      public void close() {
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }

      @Override
      protected void append(LoggingEvent event) {
        // Exceptions are caught so that a failure while copying an event is logged here instead of
        // propagating into the logging call that raised it.
        try {
          addToLog(event);
        } catch (Exception e) {
          log.error(e);
        }
      }
    };

    // Only a minimum level is set, so WARN, ERROR and FATAL events pass and lower levels are
    // dropped.
    LevelRangeFilter filter = new LevelRangeFilter();
    filter.setLevelMin(Level.WARN);
    appender.addFilter(filter);
    return appender;
  }

  private static void addToLog(LoggingEvent event) {
    IdeaLoggingEvent e = getIdeaLoggingEvent(event);
    if (e != null) {
      Throwable ee = e.getThrowable();
      if (ee != null) {
        PluginId id = IdeErrorsDialog.findPluginId(ee);
        if (id != null && "JRebelPlugin".equals(id.getIdString())) {
          List<Attachment> attachments = null;
          // When the data is a LogMessage, its throwable and attachments replace the event's own
          // throwable, and each attachment is printed after the error.
          if (e.getData() instanceof LogMessage) {
            LogMessage message = (LogMessage)e.getData();
            ee = message.getThrowable();
            attachments = message.getAllAttachments();
          }

          log.error(e.getMessage(), ee);
          if (attachments != null) {
            log.error("Error event attachments:");
            for (Attachment attachment : attachments) {
              log.error("### " + attachment.getName() + " ###");
              log.error(attachment.getDisplayText());
            }
          }
        }
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static IdeaLoggingEvent getIdeaLoggingEvent(LoggingEvent event) {
    IdeaLoggingEvent loggingEvent = null;

    Object message = event.getMessage();
    if (message instanceof IdeaLoggingEvent) {
      loggingEvent = (IdeaLoggingEvent) message;
    }
    else {
      ThrowableInformation info = event.getThrowableInformation();
      if (info != null) {
        loggingEvent = extractLoggingEvent(message, info.getThrowable());
      }
    }
    return loggingEvent;
  }

  private static IdeaLoggingEvent extractLoggingEvent(Object message, Throwable throwable) {
    try {
      // DialogAppender.extractLoggingEvent is not public, so it is invoked reflectively
      Method method = DialogAppender.class.getDeclaredMethod("extractLoggingEvent", Object.class, Throwable.class);
      method.setAccessible(true);
      return (IdeaLoggingEvent)method.invoke(null, message, throwable);
    }
    catch (ReflectiveOperationException e) {
      if (logFullOnce) {
        log.warn("Unable to redirect idea.log error message caused by plugin to our log", e);
        logFullOnce = false;
      }
      else {
        log.warn("Unable to redirect idea.log error message caused by plugin to our log: {}", e.getMessage());
      }
      // The original message and throwable are still recorded at info level. Returning null makes
      // addToLog skip the event.
      log.info("Caught event {}", message, throwable);
      return null;
    }
  }
}
