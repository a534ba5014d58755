/*
 * Builds the reminder balloon for a missing activation, with a link in its HTML text. It uses the
 * parent's (text, color) constructor, so it is not queued when created and has a fadeout time of
 * zero; callers run it themselves. A history file in the JRebel properties directory stores a
 * serialized Date written when the popup closes. isDateAfter compares that date by calendar day,
 * which allows the reminder at most once per day. The link listener opens the IDE settings dialog
 * on the activation page.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ex.IdeConfigurablesGroup;
import com.intellij.openapi.options.newEditor.OptionsEditor;
import com.intellij.openapi.options.newEditor.OptionsEditorDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.settings.ActivationConfigurable;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Popup to notify about missing license.
 */
public class LicensePopup extends JRebelPopup {
  /**
   * The URL the activation link points to.
   */
  private static final String SALES_LINK = "http://license.example/offline-registration/?source=intellij-config";
  public static final String LICENSECHECKHISTORY = "licensecheckhistory";

  private boolean visible;

  public LicensePopup() {
    // The color has the same components as BAD_COLOR.
    super("<b>Oops! Your copy of JRebel has not been activated yet!</b>" + getActivationLink(), new Color(244, 203, 193));
  }

  public static String getActivationLink() {
    return "<br/><br/><a href=\"" + SALES_LINK + "\">Get your license!</a>";
  }

  /**
   * Calls setHideOnAction(false) on the builder reflectively, if available.
   */
  private BalloonBuilder setHideOnAction(BalloonBuilder builder) {
    try {
      // getDeclaredMethod finds only methods declared by the builder's own runtime class, not
      // inherited ones. If the method is absent or the call fails, the stack trace is printed and
      // the builder is returned unchanged.
      Method m = builder.getClass().getDeclaredMethod("setHideOnAction", boolean.class);
      return (BalloonBuilder) m.invoke(builder, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return builder;
  }

  private class PopupListener implements HyperlinkListener {
    private Project project;

    public PopupListener(Project project) {
      this.project = project;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        ConfigurableGroup[] group = {new IdeConfigurablesGroup()};
        final ActivationConfigurable activationConfigurable = new ActivationConfigurable();
        final OptionsEditorDialog dialog = new OptionsEditorDialog(project, group, "Activation");

        // Selecting the activation page waits until the dialog's content pane is shown, since the
        // editor is taken from the dialog's data. UiNotifyConnector.Once runs showNotify a single
        // time.
        new UiNotifyConnector.Once(dialog.getContentPane(), new Activatable.Adapter() {
          public void showNotify() {
            OptionsEditor editor = (OptionsEditor) dialog.getData(OptionsEditor.KEY.getName());
            editor.select(activationConfigurable);
          }
        });

        dialog.show();
      }
    }
  }

  private class LicensePopupListener implements JBPopupListener {
    public void beforeShown(LightweightWindowEvent event) {
      visible = true;
    }

    /**
     * Each close writes the current time to the history file, which shouldShowLicenseNotification
     * reads to limit reminders to one per day.
     */
    public void onClosed(LightweightWindowEvent event) {
      visible = false;
      writePopupHistory();
    }
  }

  /**
   * Writes the current time to the file.
   */
  protected void writePopupHistory() {
    try {
      File histFile = getHistoryFile();
      FileOutputStream fos = new FileOutputStream(histFile);
      ObjectOutputStream out = new ObjectOutputStream(fos);
      out.writeObject(new Date());
      out.flush();
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Whether the notification about the missing license should be shown;
   * at most once per day.
   */
  private boolean shouldShowLicenseNotification() {
    File histFile = getHistoryFile();
    Date lastPopup = readPopupHistory(histFile);
    return isDateAfter(lastPopup);
  }

  /**
   * Reads the last popup show date from file.
   */
  protected Date readPopupHistory(File histFile) {
    if (histFile.exists()) {
      try {
        FileInputStream fis = new FileInputStream(histFile);
        ObjectInputStream in = new ObjectInputStream(fis);
        // Any failure, such as a damaged file or content that is not a Date, returns null, which
        // isDateAfter treats as a reason to show the reminder.
        Date retVal = (Date) in.readObject();
        fis.close();
        return retVal;
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }

  /**
   * True if there is no date, or if the current date is after the given date, ignoring the time of day.
   */
  private boolean isDateAfter(Date histDate) {
    if (histDate == null) {
      return true;
    }
    Calendar now = Calendar.getInstance();
    truncToDate(now);
    Calendar then = Calendar.getInstance();
    then.setTime(histDate);
    truncToDate(then);
    // Both sides are cut to midnight first. A popup closed yesterday at 23:59 gives yesterday
    // 00:00 against today 00:00, so the result is true; a popup closed earlier today gives two
    // equal values, so the result is false.
    return now.after(then);
  }

  private void truncToDate(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }

  private static File getHistoryFile() {
    File userHomeDir = Util.findJRebelPropertiesDir();
    return new File(userHomeDir, LICENSECHECKHISTORY);
  }
}
