/*
 * Base Swing panel for activation forms; it shows status messages in a label supplied by the
 * subclass. showMessage sets the text, icon and color by message type and turns the form on or off
 * through the subclass's setFormEnabled. clearMessage blanks the label, and onPanelDisplayed asks
 * the subclass to refresh its buttons.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.UiColor;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public abstract class AbstractActivationPanel extends JPanel implements IActivationPanel {

	private static final long serialVersionUID = 4679298954889551858L;
	
	protected ActivationButtonActions buttonActions;
	
	public AbstractActivationPanel(ActivationButtonActions buttonActions) {
		this.buttonActions = buttonActions;
	}

	@Override
	public void showMessage(final ActivationPanelMessage message) {
		SwingUtils.safeSwingOperation(new Runnable() {
			@Override
			public void run() {
				JLabel labelMessage = getMessageLabel();
				if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
					JRebelClientAdapter.getInstance().error(message.getText());
					labelMessage.setText(processMessage(message.getText()));
				} else {
					labelMessage.setText(message.getText());
				}

				if (ActivationPanelMessage.Type.ERROR.equals(message.getType())) {
					labelMessage.setIcon(Icons.ACTIVATION_RESULT_ERROR);
					labelMessage.setForeground(UiColor.MESSAGE_COLOR_ERROR);
					setFormEnabled(true);
				} else if (ActivationPanelMessage.Type.IN_PROGRESS.equals(message.getType())) {
					labelMessage.setIcon(Icons.ACTIVATION_IN_PROGRESS);
					labelMessage.setForeground(UiColor.MESSAGE_COLOR_IN_PROGRESS);
					setFormEnabled(false);
				} else if (ActivationPanelMessage.Type.SUCCESS.equals(message.getType())) {
					labelMessage.setIcon(Icons.FORM_FIELD_OK);
					labelMessage.setForeground(UiColor.MESSAGE_COLOR_OK);
					setFormEnabled(true);
				}
				labelMessage.setVisible(true);
			}
		});
	}

	/**
	 * Subclasses can override this to rewrite error text before display; by default the text is
	 * returned unchanged.
	 */
	protected String processMessage(String message) {
		return message;
	}
	
	protected abstract JLabel getMessageLabel();
	
	public abstract void setFormEnabled(boolean enabled);
	
	@Override
	public void clearMessage() {
		SwingUtils.safeSwingOperation(new Runnable() {
			@Override
			public void run() {
				JLabel labelMessage = getMessageLabel();
				labelMessage.setIcon(null);
				// A single space rather than empty text keeps the label holding a line of text;
				// the foreground color and visibility are left as they were.
				labelMessage.setText(" ");
			}
		});
	}
	
	protected abstract void updateButtons();

	public void onPanelDisplayed() {
		updateButtons();
	}
}
