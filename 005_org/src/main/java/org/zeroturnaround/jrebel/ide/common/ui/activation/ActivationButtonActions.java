/*
 * Holds the state of three dialog buttons as plain models, each with a label, enabled and visible
 * flags and a listener. It tells one Listener when the caller reports a change. The constructor
 * fixes the close action and hides the alternative one; panels assign the others. Changes are not
 * pushed on their own: callers must call fireButtonsChangedEvent after updating the models.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

public class ActivationButtonActions {

	public ActivateButtonAction defaultAction = new ActivateButtonAction();
	public ActivateButtonAction closeAction = new ActivateButtonAction();
	public ActivateButtonAction alternativeAction = new ActivateButtonAction();

	private final Listener changedListener;

	public interface Listener {
		public void onButtonsChanged();
	}

	public ActivationButtonActions(Listener changedListener, ActionListener closeListener) {
		this.changedListener = changedListener;
		closeAction.assignClose(closeListener);
		alternativeAction.hide();
	}

	public void fireButtonsChangedEvent() {
		changedListener.onButtonsChanged();
	}


	/**
	 * Starts with an empty label, disabled and hidden, with no listener, until an assign method
	 * runs; every assign method sets the label and makes the button enabled and visible.
	 */
	public class ActivateButtonAction {

		private String name = "";
		private boolean enabled;
		private boolean visible;
		private ActionListener listener;

		private void assignClose(ActionListener listener) {
			name = "Open JRebel Configuration";
			enabled = true;
			visible = true;
			this.listener = listener;
		}

		public void assignActivateJRebel(ActionListener listener) {
			name = "Activate JRebel";
			enabled = true;
			visible = true;
			this.listener = listener;
		}

		public void assignExtendMyTrial(ActionListener listener) {
			name = "Contact us";
			enabled = true;
			visible = true;
			this.listener = listener;
		}

		public void assignEnterALicense(ActionListener listener) {
			name = "Enter a license";
			enabled = true;
			visible = true;
			this.listener = listener;
		}
		
		public void assignChangeLicense(ActionListener listener) {
			name = "Change license";
			enabled = true;
			visible = true;
			this.listener = listener;
		}

		public void enable() {
			setEnabled(true);
		}

		public void disable() {
			setEnabled(false);
		}

		/**
		 * Enabling or disabling also makes the action visible, so a hidden action reappears after
		 * either call.
		 */
		public void setEnabled(boolean enabled) {
			visible = true;
			this.enabled = enabled;
		}

		public void hide() {
			visible = false;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public boolean isVisible() {
			return visible;
		}

		public ActionListener getListener() {
			return listener;
		}
	}
}
