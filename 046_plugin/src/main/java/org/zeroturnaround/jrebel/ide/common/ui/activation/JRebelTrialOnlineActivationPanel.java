package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

/**
 * "Try JRebel for free": registers a trial with the licensing service from the user's details.
 */
public class JRebelTrialOnlineActivationPanel extends AbstractActivationPanel {

  public interface Controller {
    void onButtonStartTrial_async(JRebelTrialOnlineActivationPanel source, TrialRegistrationFormData formData);
  }

  private final Controller controller;
  private final JTextField firstName = new JTextField(20);
  private final JTextField lastName = new JTextField(20);
  private final JTextField email = new JTextField(20);
  private final JTextField phone = new JTextField(20);
  private final JTextField company = new JTextField(20);
  private final JLabel messageLabel = new JLabel(" ");

  public JRebelTrialOnlineActivationPanel(Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    setName(getClass().getSimpleName());
    TrialRegistrationFormData preFilled = TrialRegistrationFormData.preFilled();
    firstName.setText(preFilled.getFirstName());
    lastName.setText(preFilled.getLastName());
    email.setText(preFilled.getEmail());
    company.setText(preFilled.getCompany());
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("Start your 14-day free trial, no credit card required."));
    JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
    addField(form, "First name", firstName);
    addField(form, "Last name", lastName);
    addField(form, "Email", email);
    addField(form, "Phone", phone);
    addField(form, "Company", company);
    add(form);
    add(messageLabel);
  }

  static void addField(JPanel form, String label, JTextField field) {
    form.add(new JLabel(label));
    form.add(field);
  }

  TrialRegistrationFormData getFormData() {
    return new TrialRegistrationFormData(firstName.getText().trim(), lastName.getText().trim(), email.getText().trim(),
        phone.getText().trim(), company.getText().trim(), null);
  }

  private void startTrial() {
    TrialRegistrationFormData data = getFormData();
    if (!data.isDataValidForRegistration()) {
      showMessage(new ActivationPanelMessage("Fill in your name, a valid email address and your company.", ActivationPanelMessage.Type.ERROR));
      return;
    }
    underActivation = true;
    showMessage(new ActivationPanelMessage("Starting your trial...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonStartTrial_async(this, data);
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    for (JTextField field : new JTextField[] {firstName, lastName, email, phone, company}) {
      field.setEnabled(enabled);
    }
    buttonManager.primaryButton.setEnabled(enabled);
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.START_TRIAL, e -> startTrial());
  }
}
