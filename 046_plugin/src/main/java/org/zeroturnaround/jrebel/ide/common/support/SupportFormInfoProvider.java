package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * What the support form shows and attaches for one IDE: its log files and hints. The last comment
 * and email are kept in the preferences, so a ticket that could not be sent is not typed again.
 */
public abstract class SupportFormInfoProvider {

  private static final String COMMENT_PREF = "ide-support.comment";
  private static final String EMAIL_PREF = "ide-support.email";

  public static void storeComment(@Nullable String comment) {
    PreferencesWrapper.getInstance().getStringPref(COMMENT_PREF, null).setValue(comment);
  }

  public static void storeEmail(@Nullable String email) {
    PreferencesWrapper.getInstance().getStringPref(EMAIL_PREF, null).setValue(email);
  }

  @Nullable
  public static String getStoredComment() {
    return PreferencesWrapper.getInstance().getStringPref(COMMENT_PREF, null).getValue();
  }

  @Nullable
  public static String getStoredEmail() {
    return PreferencesWrapper.getInstance().getStringPref(EMAIL_PREF, null).getValue();
  }

  @NotNull
  public abstract String getTooltipHowToChangeLogLevel();

  @NotNull
  public abstract File getIdeLogFile();

  /** The file name of the IDE plug-in's debugger log in the JRebel log directory, or null for none. */
  @Nullable
  protected String getIdeDebuggerLogName() {
    return null;
  }

  /** The log files that exist: the agent's, the IDE's and the debugger's. */
  public List<File> getLogFiles() {
    List<File> files = new ArrayList<>();
    File agentLog = JRebelConfiguration.getDefault().logFile().getValueOrDefault();
    String debuggerLog = getIdeDebuggerLogName();
    for (File file : new File[] {agentLog, getIdeLogFile(),
        debuggerLog == null ? null : new File(JRebelConfiguration.getDefault().getLogDir(), debuggerLog)}) {
      if (file != null && file.isFile()) {
        files.add(file);
      }
    }
    return files;
  }
}
