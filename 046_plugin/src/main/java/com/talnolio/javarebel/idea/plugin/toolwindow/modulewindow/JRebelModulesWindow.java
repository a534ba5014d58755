/*
 * Shows a tool-window panel that uses a CardLayout to switch between three cards: a main card with
 * a synchronize toolbar above the project's module table, a not-activated card offering activation
 * options, and a blank card shown until the license status is known. The constructor builds all
 * three cards and then registers the panel as a license status listener. Each licenseStatusChanged
 * callback is posted to the event thread, where it picks a card and shows or hides the
 * pending-verification banner. Description labels in the activation options are collected in
 * resizableLabels so that a resize listener can rewrap their text to the available width.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.JBColor;
import com.intellij.ui.SideBorder;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;
import com.talnolio.javarebel.idea.plugin.toolwindow.actions.JRebelModulesTableSynchronizeAction;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class JRebelModulesWindow extends JBPanel<JRebelModulesWindow> implements Watcher.Listener {

  private static final String JREBEL_PLAIN_TEXT_KEY = "jrebel.plain.text";
  private static final String MAIN_CARD = "main";
  private static final String EMPTY_CARD = "empty";
  private static final String NOT_ACTIVATED_CARD = "notActivated";
  /**
   * Each color first looks up a named theme key and falls back to the light/dark pair given here
   * when the theme does not define that key.
   */
  private static final JBColor BOTTOM_PANEL_BG_COLOR = JBColor.namedColor("Tag.background", new JBColor(0xEBECF0, 0x393B40));
  private static final JBColor TOP_PANEL_BG_COLOR = JBColor.namedColor("Popup.background", new JBColor(0xFFFFFF, 0x2B2D30));
  private static final JBColor DESCRIPTION_TEXT_COLOR = JBColor.namedColor("Button.loadingForeground", new JBColor(0x818594, 0x868A91));
  private static final JBColor FOCUS_COLOR = JBColor.namedColor("Component.focusColor", new Color(0x3574F0));

  private DefaultActionGroup group;
  private final JRebelModulesTable table;
  /**
   * Description labels whose HTML is rebuilt on resize; each one stores its plain text under
   * JREBEL_PLAIN_TEXT_KEY, so a rebuild never wraps existing HTML a second time.
   */
  private final List<JLabel> resizableLabels = new ArrayList<>();
  /**
   * Set once by createNotActivatedCard during construction; after that, licenseStatusChanged only
   * toggles its visibility.
   */
  private JComponent notificationPanel;

  /**
   * Non-opaque panel that paints its own rounded background and, while focus is set, a rounded
   * outline in FOCUS_COLOR; it is used as the hover highlight for the activation option cards.
   */
  private static class RoundedPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Arc width and height of the rounded corners, in pixels.
     */
    private static final int R = 12;

    private boolean focus;

    private RoundedPanel(LayoutManager layout) {
      super(layout);
      setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(getBackground());
      // Width and height are reduced by one so that the outline drawn with the same bounds stays
      // inside the component and is not clipped on the right and bottom edges.
      g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, R, R);
      if (focus) {
        g.setColor(FOCUS_COLOR);
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, R, R);
      }
    }

    // external background changes are ignored; use setForcedBackground instead
    @Override
    public void setBackground(Color bg) {

    }

    /**
     * This is the only way to change the background, because the public setBackground override
     * discards its argument.
     */
    private void setForcedBackground(Color bg) {
      super.setBackground(bg);
    }

    private void setFocus(boolean focus) {
      this.focus = focus;
      // The repaint is needed because paintComponent reads focus only while painting, so without
      // it a hover change would not appear until some later repaint.
      this.repaint();
    }
  }

  public JRebelModulesWindow(Project project, ToolWindow toolWindow) {
    // Cards are added by name, and the empty card is selected last so that neither the table nor
    // the activation prompt appears before a definite license status arrives.
    super(new CardLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());
    add(mainPanel, MAIN_CARD);

    setName("JRebelModules");
    JRebelModulesTableModel model = new JRebelModulesTableModel(project);
    table = new JRebelModulesTable(model);
    table.setName("rebel.module.table");
    // The table listens on the workspace-wide server configurations, so it is disposed with its
    // project too, not only with the plug-in.
    Disposer.register(project, () -> Disposer.dispose(table));
    // The table receives the model's timed messages and module repaint requests through
    // MessageShower.
    model.setMessageShower(table);
    mainPanel.add(createToolbarPanel(),BorderLayout.NORTH);
    JBScrollPane pane = new JBScrollPane(table);
    pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    mainPanel.add(pane, BorderLayout.CENTER);
    // This must come after the table is built, because the shortcut is registered on the table
    // component.
    bindEnterKeyToTable(table);

    JComponent notActivatedCard = createNotActivatedCard();

    add(notActivatedCard, NOT_ACTIVATED_CARD);
    add(new JPanel(), EMPTY_CARD);
    ((CardLayout) getLayout()).show(this, EMPTY_CARD);

    Watcher.listenForRealLicenseStatus(this);
  }

  /**
   * While the status is still loading, nothing changes, so the current card stays; a valid status
   * shows the table, and any other status shows the activation options.
   */
  public void showCardForLicenseStatus(LicensingStatus licensingStatus) {
    if (!licensingStatus.isLoading()) {
      if (licensingStatus.isValid()) {
        ((CardLayout) getLayout()).show(this, MAIN_CARD);
      } else {
        ((CardLayout) getLayout()).show(this, NOT_ACTIVATED_CARD);
      }
    }
  }

  private JComponent createNotActivatedCard() {
    JPanel notActivatedPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    // nRow advances once for each component added, so the rows stay contiguous whether or not the
    // banner is present: banner, then logo label, then options panel.
    int nRow = 0;

    notificationPanel = createNotificationPanel();
    if (notificationPanel != null) {
      notActivatedPanel.add(notificationPanel,
          new GridBagConstraints(
              0, nRow++,
              1,1,
              1.0,0.0,
              GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,
              new Insets(0,0,0,0),
              0,0
              ));
    }

    JLabel notActivatedLabel = new JLabel(
        "JRebel is not activated yet",
        RebelImage.JREBEL_LOGO_XL.getIcon(),
        SwingConstants.CENTER
    );

    notActivatedLabel.setFont(notActivatedLabel.getFont().deriveFont(Font.BOLD));
    // Together with the next line, this centers the text horizontally below the logo icon.
    notActivatedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    notActivatedLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

    c.gridy = nRow++;
    c.insets = new Insets(36, 8, 8, 8);
    notActivatedPanel.add(notActivatedLabel, c);

    RoundedPanel activationOptsPanel = new RoundedPanel(new GridBagLayout());
    GridBagConstraints c2 = new GridBagConstraints();

    Color color = BOTTOM_PANEL_BG_COLOR;
    activationOptsPanel.setForcedBackground(color);
    c2.insets = new Insets(16, 8, 8, 8);
    c2.anchor = GridBagConstraints.LINE_START;
    activationOptsPanel.add(new JLabel("Choose an activation option"), c2);

    JPanel freeTrialPanel = createActivationOptionPanel(
        RebelImage.USER,
        "Free trial",
        "Start your 14-day free trial, no credit card required.",
        () -> showActivationDialog(TabsController.Page.individualTrial)
    );
    // Row 0 holds the heading; the two option cards go below it and stretch across the row, and
    // the last card gets a bottom inset of 16 to match the heading's top inset.
    c2.gridy = 1;
    c2.insets = new Insets(8, 8, 8, 8);
    c2.fill = GridBagConstraints.HORIZONTAL;
    activationOptsPanel.add(freeTrialPanel, c2);
    JPanel commercialLicensePanel = createActivationOptionPanel(
        RebelImage.BUILDING,
        "Commercial license",
        "Sign in using the credentials provided by your administrator.",
        () -> ActivateAction.open(TabsController.Page.teamEval)
    );
    c2.gridy = 2;
    c2.insets = new Insets(8, 8, 16, 8);
    activationOptsPanel.add(commercialLicensePanel, c2);

    c.gridy = nRow++;
    c.insets = new Insets(8, 8, 8, 8);
    notActivatedPanel.add(activationOptsPanel, c);
    JBScrollPane notActivatedParent = new JBScrollPane(notActivatedPanel);
    notActivatedParent.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // The wrap width is the scroll pane width minus 200 pixels, clamped to the range 120 to
        // 400. For example, a 450-pixel pane gives 250, a 250-pixel pane gives 50, which is raised
        // to 120, and a 700-pixel pane gives 500, which is cut to 400.
        int width = notActivatedParent.getSize().width - 200;
        if (width < 120) {
          width = 120;
        }
        if (width > 400) {
          width = 400;
        }

        for (JLabel label : resizableLabels) {
          // The text is rebuilt from the stored plain text rather than from getText, so each
          // resize produces a single html wrapper.
          label.setText(toWidthConstrainedHtml(width, (String)label.getClientProperty(JREBEL_PLAIN_TEXT_KEY)));
        }
      }
    });
    return notActivatedParent;
  }

  // hidden until the license status reports a pending activation
  private JComponent createNotificationPanel() {
    EditorNotificationPanel notifPanel = new EditorNotificationPanel(EditorNotificationPanel.Status.Info);
    Runnable r = () -> showActivationDialog(TabsController.Page.individualTrial);
    notifPanel.setText("Account verification pending");
    // The View more link opens the activation dialog on the individual trial page, the same page
    // as the Free trial option.
    notifPanel.createActionLabel("View more", r);
    JPanel container = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP, 0, 0, true, false));
    Color borderColor = JBUI.CurrentTheme.Banner.INFO_BORDER_COLOR;
    container.setBorder(new SideBorder(borderColor, 8));
    container.add(notifPanel);
    container.setVisible(false);
    return container;
  }

  /**
   * Swing HTML labels wrap their text at the body's CSS width, so width sets in pixels where the
   * text breaks; %d takes the width and %s takes the text as given.
   */
  private static String toWidthConstrainedHtml(int width, String text) {
    String htmlFmt = "<html><body style='width:%dpx'>%s</body></html>";
    return String.format(htmlFmt, width, text);
  }

  private static void showActivationDialog(TabsController.Page page) {
    ActivationDialogController.showDialog(page);
  }

  /**
   * Builds a clickable rounded card: an icon spanning two rows on the left, and a bold title above
   * a gray description on the right. The description joins resizableLabels and wraps at 200 pixels
   * until the first resize. Hovering toggles the focus outline, and a click runs onClick.
   */
  private JPanel createActivationOptionPanel(RebelImage image, String title, String description, Runnable onClick) {
    RoundedPanel activationOptionPanel = new RoundedPanel(new GridBagLayout());
    activationOptionPanel.setForcedBackground(TOP_PANEL_BG_COLOR);
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(8, 8, 8, 8);
    c.fill = GridBagConstraints.VERTICAL;
    c.anchor = GridBagConstraints.LINE_START;
    c.gridheight = 2;
    activationOptionPanel.add(new JLabel(image.getIcon()), c);
    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    c.insets = new Insets(8, 8, 4, 8);
    c.fill = GridBagConstraints.NONE;
    c.gridheight = 1;
    c.gridx = 1;
    // weightx of 1 gives all extra width to the text column, which keeps the icon column at its
    // preferred width.
    c.weightx = 1;
    activationOptionPanel.add(titleLabel, c);
    JLabel descriptionLabel = new JLabel(toWidthConstrainedHtml(200, description));
    descriptionLabel.putClientProperty(JREBEL_PLAIN_TEXT_KEY, description);
    resizableLabels.add(descriptionLabel);
    descriptionLabel.setForeground(DESCRIPTION_TEXT_COLOR);
    c.insets = new Insets(4, 8, 8, 8);
    c.gridy = 1;
    activationOptionPanel.add(descriptionLabel, c);

    activationOptionPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    activationOptionPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        onClick.run();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        activationOptionPanel.setFocus(true);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        activationOptionPanel.setFocus(false);
      }
    });
    return activationOptionPanel;
  }


  /**
   * Place identifier passed to the action manager when the toolbar is created.
   */
  private static final String JREBEL_MODULES_WINDOW_TOOLBAR_PLACE = "JRebelModulesWindow.Toolbar.Place";

  @NotNull
  private JPanel createToolbarPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    group = new DefaultActionGroup();

    final JComponent actionToolBar = ActionManager.getInstance().createActionToolbar(JREBEL_MODULES_WINDOW_TOOLBAR_PLACE, group, true).getComponent();

    // getComponent returns a plain JComponent, so the target component is set only when that
    // component itself implements ActionToolbar; the target supplies the data context for the
    // toolbar's actions.
    if (actionToolBar instanceof ActionToolbar) {
      ActionToolbar actionToolbar = (ActionToolbar) actionToolBar;
      actionToolbar.setTargetComponent(panel);
    }

    final AnActionButton synchronizeButton = createSynchronizeButton();
    group.add(synchronizeButton);

    panel.add(actionToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new JBInsets(0, 0, 0, 0), 0, 0));
    return panel;
  }

  @NotNull
  private AnActionButton createSynchronizeButton() {
    final AnActionButton synchronizeButton = new JRebelModulesTableSynchronizeAction();
    final Presentation buttonPresentation = synchronizeButton.getTemplatePresentation();
    buttonPresentation.setText("Synchronize module");
    buttonPresentation.setDescription("Synchronizes module with remote server");
    buttonPresentation.setIcon(RebelImage.CLOUD_SYNC_MODULE.getIcon());
    // Ties the action to the table as its context component, so that it acts on the table rather
    // than on the toolbar panel.
    synchronizeButton.setContextComponent(table);
    return synchronizeButton;
  }

  /**
   * Pressing Enter on the table creates and opens the JRebel facet for the selected module; when
   * no row is selected, the Optional is empty and nothing happens.
   */
  private void bindEnterKeyToTable(@NotNull JRebelModulesTable table) {
    new AnAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        final Optional<Module> selectedModule = table.getSelectedModule();
        //noinspection Convert2MethodRef
        selectedModule.ifPresent(m -> JRebelFacetAction.createAndOpenFacet(m));
      }
    }.registerCustomShortcutSet(CommonShortcuts.ENTER, table);
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {
    // Swing components must be changed on the event dispatch thread, so the card switch and the
    // banner update are posted there with invokeLater, whatever thread the caller is on.
    ApplicationManager.getApplication().invokeLater(() -> {
      showCardForLicenseStatus(newStatus);
      if (notificationPanel != null) {
        // The banner shows only when an activation status exists and reports a pending activation;
        // a null activationStatus hides it.
        notificationPanel.setVisible(newStatus.activationStatus != null && newStatus.activationStatus.isPending());
      }
    });

  }
}
