/*
 * Lists the agent's log files and opens one for download from a given offset. When
 * ReloadSupport.useLogManager() is true, files come from the LogManager singleton, which must
 * already exist; otherwise the single file from LogFiles is the only one.
 */
package com.talnolio.javarebel;

import com.talnolio.liverebel.common.remote.commands.CommandException;
import com.talnolio.liverebel.common.remote.commands.FileDownload;
import com.talnolio.liverebel.common.remote.commands.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class LogCommands {

  public static Object getLogFiles() {
    if (!RebelLogger.isEnabled()) {
      // null marks that log is disabled
      return null;
    }

    List<Object> result = new ArrayList<Object>();

    if (ReloadSupport.useLogManager()) {
      LogManager logManager = LogManager.getInstance();
      if (logManager == null) {
        throw new IllegalStateException("Logging is not initialized yet.");
      }
      for (LogFile lf : (Collection<LogFile>) logManager.getLogFiles()) {
        result.add(LogFileInfos.of(lf));
      }

    } else {
      // In this mode the list always has exactly one entry.
      result.add(LogFileInfos.of(LogFiles.getLogFile()));
    }

    return result;
  }

  public static LogFileDownload downloadLogFile(Task task) throws Exception {
    String logId = (String) task.parameters.get("id");
    if (logId == null) {
      throw new CommandException("Id must be provided.");
    }

    // The cast requires a Long, so another numeric type fails with ClassCastException; zero is
    // allowed and negatives are rejected.
    Long offset = (Long) task.parameters.get("offset");
    if (offset == null) {
      throw new CommandException("Offset must be provided.");
    }
    if (offset < 0) {
      throw new CommandException("Offset must be non-negative.");
    }

    // Parameters are validated before the logging check, so a bad request reports its parameter
    // error even while logging is off.
    if (!RebelLogger.isEnabled()) {
      throw new CommandException("Logging is disabled.");
    }

    File file = null;

    if (ReloadSupport.useLogManager()) {
      LogManager logManager = LogManager.getInstance();
      if (logManager == null) {
        throw new IllegalStateException("Logging is not initialized yet.");
      }
      file = logManager.getLogFile(logId);

    } else {
      LogFile lf = LogFiles.getLogFile();
      // Without the log manager, only the id of the single log file matches; any other id leaves
      // file null and gives the unknown-file error below.
      if (logId.equals(lf.getId())) {
        file = lf.file;
      }
    }

    if (file == null) {
      throw new CommandException("Unknown log file '" + logId + "'.");
    }

    return new FileDownload(file, offset);
  }

}
