// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.DialogWrapper in its newer form
// (DialogWrapper(Project), showAndGet(), createSouthAdditionalPanel(), DialogWrapperAction) that replaces the openapi
// 7.0.3 one; the IDE provides the real one. Members as in 7.0.3; the window itself is the peer that the platform's
// DialogWrapperPeerFactory creates, the buttons are plain Swing buttons for the dialog's actions.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.Border;

public abstract class DialogWrapper {

  public static final int OK_EXIT_CODE = 0;

  public static final int CANCEL_EXIT_CODE = 1;

  public static final int NEXT_USER_EXIT_CODE = 2;

  public static final String DEFAULT_ACTION = "DefaultAction";

  public static final Border ourDefaultBorder = BorderFactory.createEmptyBorder(8, 8, 8, 8);

  protected boolean myPerformAction;

  protected final Disposable myDisposable = new Disposable() {
    public void dispose() {
      DialogWrapper.this.dispose();
    }
  };

  private final DialogWrapperPeer myPeer;

  private Action myOKAction;

  private Action myCancelAction;

  private Action myHelpAction;

  private int myExitCode = CANCEL_EXIT_CODE;

  private float myHorizontalStretch = 1.0f;

  private float myVerticalStretch = 1.0f;

  private int myButtonAlignment = FlowLayout.RIGHT;

  private Insets myButtonMargins = new Insets(2, 16, 2, 16);

  private boolean myCrossClosesWindow = true;

  private final JLabel myErrorText = new JLabel();

  protected DialogWrapper(Project project, boolean canBeParent) {
    myPeer = peerFactory().createPeer(this, project, canBeParent);
    createDefaultActions();
  }

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  protected DialogWrapper(boolean canBeParent) {
    myPeer = peerFactory().createPeer(this, canBeParent);
    createDefaultActions();
  }

  protected DialogWrapper(Component parent, boolean canBeParent) {
    myPeer = peerFactory().createPeer(this, parent, canBeParent);
    createDefaultActions();
  }

  private static DialogWrapperPeerFactory peerFactory() {
    return ApplicationManager.getApplication().getComponent(DialogWrapperPeerFactory.class);
  }

  protected void createDefaultActions() {
    myOKAction = new DialogWrapperExitAction("OK", OK_EXIT_CODE) {
      protected void doAction(ActionEvent e) {
        doOKAction();
      }
    };
    myCancelAction = new DialogWrapperExitAction("Cancel", CANCEL_EXIT_CODE) {
      protected void doAction(ActionEvent e) {
        doCancelAction();
      }
    };
    myHelpAction = new DialogWrapperAction("Help") {
      protected void doAction(ActionEvent e) {
        doHelpAction();
      }
    };
  }

  public void setUndecorated(boolean undecorated) {
    myPeer.setUndecorated(undecorated);
  }

  public final void addMouseListener(MouseListener listener) {
    myPeer.addMouseListener(listener);
  }

  public final void addMouseListener(MouseMotionListener listener) {
    myPeer.addMouseListener(listener);
  }

  public final void addKeyListener(KeyListener listener) {
    myPeer.addKeyListener(listener);
  }

  public final void close(int exitCode) {
    myExitCode = exitCode;
    dispose();
  }

  protected Border createContentPaneBorder() {
    return ourDefaultBorder;
  }

  protected JComponent createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(myErrorText, BorderLayout.NORTH);
    JPanel additional = createSouthAdditionalPanel();
    if (additional != null) {
      panel.add(additional, BorderLayout.WEST);
    }
    JPanel buttons = new JPanel(new FlowLayout(myButtonAlignment));
    for (Action action : createLeftSideActions()) {
      buttons.add(createJButtonForAction(action));
    }
    for (Action action : createActions()) {
      buttons.add(createJButtonForAction(action));
    }
    panel.add(buttons, BorderLayout.EAST);
    return panel;
  }

  /** A panel shown left of the buttons, or null for none. */
  protected JPanel createSouthAdditionalPanel() {
    return null;
  }

  protected JButton createJButtonForAction(Action action) {
    JButton button = new JButton(action);
    button.setMargin(myButtonMargins);
    return button;
  }

  protected JComponent createTitlePane() {
    return null;
  }

  protected JComponent createNorthPanel() {
    return null;
  }

  protected abstract JComponent createCenterPanel();

  public void toFront() {
    myPeer.toFront();
  }

  public void toBack() {
    myPeer.toBack();
  }

  protected void dispose() {
    myPeer.dispose();
  }

  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void clickDefaultButton() {
    doOKAction();
  }

  protected void doOKAction() {
    if (getOKAction().isEnabled()) {
      close(OK_EXIT_CODE);
    }
  }

  public boolean shouldCloseOnCross() {
    return myCrossClosesWindow;
  }

  protected Action[] createActions() {
    return new Action[] {getOKAction(), getCancelAction()};
  }

  protected Action[] createLeftSideActions() {
    return new Action[0];
  }

  protected Action getOKAction() {
    return myOKAction;
  }

  protected Action getCancelAction() {
    return myCancelAction;
  }

  protected Action getHelpAction() {
    return myHelpAction;
  }

  protected boolean isProgressDialog() {
    return false;
  }

  public final boolean isModalProgress() {
    return isProgressDialog();
  }

  public Container getContentPane() {
    return myPeer.getContentPane();
  }

  public void validate() {
    myPeer.validate();
  }

  public void repaint() {
    myPeer.repaint();
  }

  protected String getDimensionServiceKey() {
    return null;
  }

  public final String getDimensionKey() {
    return getDimensionServiceKey();
  }

  public int getExitCode() {
    return myExitCode;
  }

  public JComponent getPreferredFocusedComponent() {
    return null;
  }

  public final float getHorizontalStretch() {
    return myHorizontalStretch;
  }

  public final float getVerticalStretch() {
    return myVerticalStretch;
  }

  protected final void setHorizontalStretch(float hStretch) {
    myHorizontalStretch = hStretch;
  }

  protected final void setVerticalStretch(float vStretch) {
    myVerticalStretch = vStretch;
  }

  public Window getOwner() {
    return myPeer.getOwner();
  }

  public Window getWindow() {
    return myPeer.getWindow();
  }

  public JRootPane getRootPane() {
    return myPeer.getRootPane();
  }

  public Dimension getSize() {
    return myPeer.getSize();
  }

  public String getTitle() {
    return myPeer.getTitle();
  }

  protected void init() {
    myPeer.setContentPane(createContentPane());
    JComponent north = createNorthPanel();
    JComponent center = createCenterPanel();
    JComponent south = createSouthPanel();
    Container content = getContentPane();
    if (north != null) {
      content.add(north, BorderLayout.NORTH);
    }
    if (center != null) {
      content.add(center, BorderLayout.CENTER);
    }
    if (south != null) {
      content.add(south, BorderLayout.SOUTH);
    }
    myPeer.pack();
  }

  protected JComponent createContentPane() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(createContentPaneBorder());
    return panel;
  }

  public void pack() {
    myPeer.pack();
  }

  public Dimension getPreferredSize() {
    return myPeer.getPreferredSize();
  }

  protected final void setButtonsAlignment(int alignment) {
    myButtonAlignment = alignment;
  }

  public final void setButtonsMargin(Insets insets) {
    myButtonMargins = insets;
  }

  public final void setCrossClosesWindow(boolean crossClosesWindow) {
    myCrossClosesWindow = crossClosesWindow;
  }

  protected final void setCancelButtonIcon(Icon icon) {
    myCancelAction.putValue(Action.SMALL_ICON, icon);
  }

  protected final void setCancelButtonText(String text) {
    myCancelAction.putValue(Action.NAME, text);
  }

  public void setModal(boolean modal) {
    myPeer.setModal(modal);
  }

  protected void setOKActionEnabled(boolean isEnabled) {
    myOKAction.setEnabled(isEnabled);
  }

  protected final void setOKButtonIcon(Icon icon) {
    myOKAction.putValue(Action.SMALL_ICON, icon);
  }

  protected final void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  protected void doHelpAction() {
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  public boolean isOKActionEnabled() {
    return myOKAction.isEnabled();
  }

  public boolean isVisible() {
    return myPeer.isVisible();
  }

  public boolean isShowing() {
    return myPeer.isShowing();
  }

  public void setSize(int width, int height) {
    myPeer.setSize(width, height);
  }

  public void setTitle(String title) {
    myPeer.setTitle(title);
  }

  public void isResizable() {
    myPeer.isResizable();
  }

  public void setResizable(boolean resizable) {
    myPeer.setResizable(resizable);
  }

  public Point getLocation() {
    return myPeer.getLocation();
  }

  public void setLocation(Point p) {
    myPeer.setLocation(p);
  }

  public void setLocation(int x, int y) {
    myPeer.setLocation(x, y);
  }

  public void centerRelativeToParent() {
    myPeer.centerInParent();
  }

  public void show() {
    myPeer.show();
  }

  /** Shows the (modal) dialog and tells whether it was closed with OK. */
  public boolean showAndGet() {
    show();
    return isOK();
  }

  public Point getInitialLocation() {
    return null;
  }

  /** How long after the last input the dialog checks its fields again; the checks of this stand-in run at once. */
  protected final void setValidationDelay(int delayMillis) {
  }

  protected final void setErrorText(String text) {
    myErrorText.setText(text);
  }

  public final DialogWrapperPeer getPeer() {
    return myPeer;
  }

  /** An action of the dialog's buttons. */
  protected abstract class DialogWrapperAction extends AbstractAction {

    protected DialogWrapperAction(String name) {
      putValue(NAME, name);
    }

    public void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }

  /** A button action that closes the dialog with the given exit code. */
  protected class DialogWrapperExitAction extends DialogWrapperAction {

    protected final int myExitCode;

    public DialogWrapperExitAction(String name, int exitCode) {
      super(name);
      myExitCode = exitCode;
    }

    protected void doAction(ActionEvent e) {
      close(myExitCode);
    }
  }
}
