package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * Second wizard step, id "2": the user ticks the server's domains to enable JRebel on; each shows
 * the Java it runs on. At least one domain must be ticked.
 */
public class ChooseDomainStep extends AbstractWizardStepEx implements DataListener {

  private final WizardData data;
  private final JPanel rootComponent = new JPanel(new BorderLayout());
  private final JPanel domainsPanel = new JPanel(new GridLayout(0, 2, 10, 2));

  public ChooseDomainStep(Project project, WizardData data) {
    super("Choose domains");
    this.data = data;
    rootComponent.setBorder(BorderFactory.createEmptyBorder(ChooseServerForm.BORDER_DIST, ChooseServerForm.BORDER_DIST,
        ChooseServerForm.BORDER_DIST, ChooseServerForm.BORDER_DIST));
    rootComponent.add(new JLabel("Enable JRebel on the domains:"), BorderLayout.NORTH);
    JPanel top = new JPanel(new BorderLayout());
    top.add(domainsPanel, BorderLayout.NORTH);
    rootComponent.add(new JScrollPane(top), BorderLayout.CENTER);
    data.addDataListener(this);
  }

  public void onServerChange(ContainerInfo info) {
  }

  public void onDomainChange(List<Domain> domains) {
    domainsPanel.removeAll();
    for (final Domain domain : domains) {
      final JCheckBox box = new JCheckBox(domain.toString(), data.isDomainSelected(domain));
      box.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          data.setSelected(domain, box.isSelected());
        }
      });
      domainsPanel.add(box);
      domainsPanel.add(new JLabel(WizUtil.getPathBasedOnImpl(data.getJava(domain))));
    }
    domainsPanel.revalidate();
    fireStateChanged();
  }

  public void onDomainSelected(Domain domain, boolean selected) {
    fireStateChanged();
  }

  public void onDomainJavaRelationChange(Domain domain, JavaVM java) {
    onDomainChange(data.getDomains());
  }

  @Override
  public Icon getIcon() {
    return JRebelIcons.ZT_32x32;
  }

  @NotNull
  @Override
  public Object getStepId() {
    return "2";
  }

  @Nullable
  @Override
  public Object getNextStepId() {
    return "3";
  }

  @Nullable
  @Override
  public Object getPreviousStepId() {
    return "1";
  }

  @Override
  public boolean isComplete() {
    return !data.getEnabledDomains().isEmpty();
  }

  @Override
  public void commit(CommitType commitType) throws CommitStepException {
  }

  @Override
  public JComponent getComponent() {
    return rootComponent;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }
}
