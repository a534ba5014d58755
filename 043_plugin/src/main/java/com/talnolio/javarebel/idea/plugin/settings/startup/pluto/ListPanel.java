/*
 * Base panel for the ManualPanel customers in the startup guide. beforeSection clears two flags,
 * and the section hooks set them, so each pass adds at most one start block and one end block. The
 * default start block is empty. The default end block is a numbered "Next → review your project
 * settings" row whose hyperlink opens the quickstart docs. Subclasses supply the start block and
 * keep the chosen path.
 */
package com.talnolio.javarebel.idea.plugin.settings.startup.pluto;

import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupInfoPanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.ide.common.pluto.ManualPanel;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoInfoContainer;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public abstract class ListPanel extends JPanel implements ManualPanel.Customer {
	/**
	 * Once set by onEndOfSection, later end calls in the same pass return null until beforeSection
	 * clears it.
	 */
	protected boolean endFlag;
	protected boolean startFlag;
	protected final StartupInfoPanel parent;

	public ListPanel(StartupInfoPanel parent) {
		this.parent = parent;
	}

	@Override
	public void beforeSection() {
		endFlag = false;
		startFlag = false;
	}

	/**
	 * Does nothing by default; subclasses that keep the selection between instances override it.
	 */
	public void saveCurrentPath() {
	}

	@Override
	public boolean isDarkTheme() {
		return UiUtil.isUnderDarcula();
	}

	@Override
	public JComponent onStartOfSection(PlutoInfoContainer.Record record, int itemIndex) {
		return null;
	}

	@Override
	public JComponent onEndOfSection(PlutoInfoContainer.Record record, int itemIndex) {
		if (endFlag)
			return null;
		endFlag = true;
		JPanel result = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		result.setLayout(layout);
		result.setBorder(null);
		// The item number is shown in bold, so an itemIndex of 3 gives "3." followed by " Next →
		// ".
		result.add(new JLabel("<html><b>" + itemIndex + ".</b></html>"));
		result.add(new JLabel(" Next  \u2192 "));
		JHyperLabel reviewProjectSettings = new JHyperLabel("review your project settings.", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SystemUtils.silentBrowseLink("http://docs.example/software/jrebel/quickstart/intellij/#project-configuration");
			}
		});
		// The fixed component name lets this link be found by name.
		reviewProjectSettings.setName("jrebel.review.project.settings");
		result.add(reviewProjectSettings);

		return result;
	}
}
