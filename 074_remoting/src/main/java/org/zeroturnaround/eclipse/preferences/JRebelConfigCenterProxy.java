package org.zeroturnaround.eclipse.preferences;

import org.eclipse.ui.dialogs.PreferencesUtil;

/** Opens the workbench settings, where the plug-ins' preference pages stand. */
public final class JRebelConfigCenterProxy {

  private JRebelConfigCenterProxy() {
  }

  public static void openConfigCenter() {
    PreferencesUtil.createPreferenceDialogOn(null, null, null, null).open();
  }
}
