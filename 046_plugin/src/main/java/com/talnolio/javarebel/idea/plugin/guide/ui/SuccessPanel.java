/*
 * Builds the panel shown when the guide is finished. It holds an icon, a thank-you heading, a hint
 * on where to reconfigure, and a back link that returns the shared GuideModel to the instruction
 * steps.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import static com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants.*;

import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

public class SuccessPanel extends JPanel {

  public SuccessPanel() {
    // Children are stacked top to bottom with a 10-pixel gap, in the order init adds them.
    super(new VerticalLayout(_10_PX));
    init();
  }

  private void init() {
    setBackground(BACKGROUND);
    setBorder(STEP_PANEL_HEADER_PADDING);

    JLabel icon = new JLabel(RebelImage.GUIDE_DUKE_THUMBUP.getIcon());
    icon.setHorizontalAlignment(SwingConstants.LEFT);
    add(icon);

    JLabel congratulationsText = new JLabel("<html><b>Thank you for setting up JRebel!</b></html>");
    congratulationsText.setFont(CONGRATULATIONS_FONT);
    add(congratulationsText);

    JLabel nextStepsText = new JLabel("<html><div>Open <b>Help > JRebel</b> to reconfigure JRebel or submit a support ticket.</div></html>");
    nextStepsText.setFont(INSTRUCTIONS_FONT);
    add(nextStepsText);

    // The link value passed to the handler is ignored. Activating the label calls
    // returnToInstructions on the shared model instance.
    JHyperLabel backLabel = new JHyperLabel("\u2190 Back to instructions", link -> GuideModel.getInstance().returnToInstructions());
    backLabel.setFont(INSTRUCTIONS_FONT);
    add(backLabel);
  }

}
