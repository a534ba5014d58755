package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/** 
 * Base class for activation panels with common behaviour 
 */
public abstract class AbstractActivationPanel extends JPanel implements IActivationPanel {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractActivationPanel.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AbstractActivationPanel.class);

  private static final long serialVersionUID = 4679298954889551858L;
  
  protected ActivationPanelButtonManager buttonManager;
  
  /** 
   * Flag, that some request currently in work. 
   * You need to be able to revert it back to false if some error happens during processing of request.*/
  protected volatile boolean underActivation = false;
  
  boolean isUnderActivation() {
    return underActivation;
  }
  
  void resetUnderActivationFlag() {
    underActivation = false;
  }
  
  public AbstractActivationPanel(ActivationPanelButtonManager buttonManager) {
    this.buttonManager = buttonManager;
  }
  
  public void showMessage(final ActivationPanelMessage message) {
    SwingUtils.safeSwingOperation(
        new Runnable() {
          public void run() {
            JLabel labelMessage = getMessageLabel();
            // Only ERROR text is logged to both logs and passed through processMessage; other
            // types are shown as given.
            if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
              consoleLog.error(message.getText());
              log.warn("activation panel error: {}", message.getText());
              labelMessage.setText(processMessage(message.getText()));
            } else {
              labelMessage.setText(message.getText());
            }
            
            // The form stays disabled only while a request is IN_PROGRESS. Any other type keeps
            // the previous icon and color.
            if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
              labelMessage.setIcon(Icons.ACTIVATION_RESULT_ERROR);
              labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
              setFormEnabled(true);
            } else if(ActivationPanelMessage.Type.IN_PROGRESS.equals(message.getType())) {
              labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
              labelMessage.setForeground(UiColor.MESSAGE_COLOR_IN_PROGRESS);
              setFormEnabled(false);
            } else if(ActivationPanelMessage.Type.SUCCESS.equals(message.getType())) {
              labelMessage.setIcon(Icons.FORM_FIELD_OK);
              labelMessage.setForeground(UiColor.MESSAGE_COLOR_OK);
              setFormEnabled(true);
            }
            labelMessage.setVisible(true);
          }
        }
    );
  }
  
  /**
   * Hook, for possible customization of error message before it displayed to user
   * 
   * @param message raw error message
   * @return processed error message
   */
  protected String processMessage(String message) {
    return message;
  }

  /**
   * Access to message label of the panel
   * 
   * @return message label
   */
  protected abstract JLabel getMessageLabel();
  
  /**
   * Method for disabling/enabling of form fields while request is in progress
   * 
   * @param enabled enabled or not
   */
  public abstract void setFormEnabled(boolean enabled);
  
  public void clearMessage() {
    SwingUtils.safeSwingOperation(
        new Runnable() {
          public void run() {
            JLabel labelMessage = getMessageLabel();
            labelMessage.setIcon(null);
            // A single space keeps the label's text height, so the layout does not collapse when
            // the message is cleared.
            labelMessage.setText(" ");
          }
        }
    );
  }
  
  /**
   * Updates buttons state (enabled or not). 
   */
  protected abstract void updateButtons();

  public void onPanelDisplayed() {
    // Button state is recomputed each time the panel is shown, not only once.
    updateButtons();
  }

}
