/*
 * Base popup for prompts about a project's deployment URL: subclasses give the title and text, and
 * this class lays the text out in an SWT Link filling a three-column grid. Clicking the link
 * closes the popup and opens the project's properties dialog on a fixed page id, passing a
 * JRebelPropertiesPageData. The project set at construction is also the key
 * noptifyIfNotOpenForSameProject compares to avoid stacking popups.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.notifications;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.notifications.PopupNotification;
import org.zeroturnaround.eclipse.properties.JRebelPropertiesPageData;

public abstract class RemotingUrlNotification extends PopupNotification {

  protected final IProject project;

  public RemotingUrlNotification(IProject project) {
    this.project = project;
  }

  /**
   * Shows this popup unless an open popup of this class family already belongs to an equal
   * project, so repeated prompts for one project do not pile up.
   */
  public void noptifyIfNotOpenForSameProject() {
    RemotingUrlNotification existingPopup = (RemotingUrlNotification) NotificationManager.findOpen(RemotingUrlNotification.class);
    if (existingPopup == null || !existingPopup.project.equals(project)) {
      NotificationManager.notify(this);
    }
  }

  @Override
  public int getDisplayTimeInMillis() {
    return 0;
  }

  @Override
  public ImageDescriptor getTitleIcon() {
    return RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png");
  }

  protected abstract String getText();

  @Override
  public Control createContentArea(Composite parent) {

    Composite container = new Composite(parent, SWT.NONE);

    GridLayout containerLayout = new GridLayout(3, false);
    container.setLayout(containerLayout);

    Link link = new Link(container, SWT.NONE);
    // Spanning all three columns and grabbing space in both directions lets the single link fill
    // the whole container.
    link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
    String txt = getText();
    link.setText(txt);

    link.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // The popup is closed before the properties dialog is opened.
        NotificationManager.close(RemotingUrlNotification.this);
        PreferencesUtil
          .createPropertyDialogOn(
            getShell(),
            project,
            "org.zeroturnaround.eclipse.properties.jrebelPropertiesPage",
            null,
            new JRebelPropertiesPageData(true)
          ).open();
      }

    });

    return container;
  }

}
