package org.zeroturnaround.eclipse.debug.dialog;

import com.ibm.icu.text.MessageFormat;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Displays restart dialog.
 */
public class RestartDialog extends MessageDialog {

  /**
   * The label order fixes the button indices: Yes is index 0 and No is index 1, which openQuestion
   * relies on.
   */
  private static final String[] yesNo = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
  private int buttonId = 0;

  /**
   * Constructor.
   * 
   * @param parentShell
   * @param dialogTitle
   * @param dialogMessage
   */
  public RestartDialog(Shell parentShell, String dialogTitle, String dialogMessage) {
    // No title image is passed, and default index 0 makes Yes the default button.
    super(parentShell, dialogTitle, null, dialogMessage, QUESTION, yesNo, 0);
  }

  /**
   * Static shorthand for open a question dialog.
   * 
   * @param shell the shell to open a dialog on
   */
  public static boolean openQuestion(Shell shell) {
    String dialogTitle = "JRebel";
    String dialogMesssage = null;
    IProduct product = Platform.getProduct();
    String productName = "application";
    // Falls back to "application" when there is no running product or it has no name.
    if (product != null && product.getName() != null) {
      productName = product.getName();
    }
    dialogMesssage = MessageFormat.format("You will need to restart the {0} for the changes to take effect. Would you like to restart now?", new Object[] {productName});
    RestartDialog dialog = new RestartDialog(shell, dialogTitle, dialogMesssage);
    // Blocks until the dialog closes. Any result other than 0, including closing the window
    // without a button, is treated as No.
    int button = dialog.open();
    // index 0 is the "Yes" button
    if (button == 0) {
      return true;
    } else {
      return false;
    }
  }

  public int getResult() {
    return buttonId;
  };
}
