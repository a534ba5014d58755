/*
 * Provides the Eclipse message console behind the static helpers, with a plain output stream, a
 * red error stream and a green success stream, exposed through getters. The constructor takes each
 * stream's bring-to-front setting from two preferences. It then registers the console as a
 * preference-store listener so later changes reach the open streams. Dispose releases the two
 * colors and removes that listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingConsoleImpl extends MessageConsole implements IPropertyChangeListener {

  private final static String CONSOLE_NAME = "JRebel Remoting";

  public static final String CONSOLE_TYPE = "JRebelRemoting";

  private MessageConsoleStream outStream;

  private MessageConsoleStream errorStream;

  private MessageConsoleStream greenStream;

  /**
   * SWT colors hold system resources, so the console creates and owns them and frees them in
   * dispose.
   */
  private Color errorColor;

  private Color greenColor;

  public RemotingConsoleImpl() {

    super(CONSOLE_NAME, RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png"), true);
    setType(CONSOLE_TYPE);

    IPreferenceStore preferenceStore = RemotingPlugin.getDefault().getPreferenceStore();

    outStream = newMessageStream();
    // Output and green streams share the show-on-output preference, so success lines raise the
    // console under the same rule as plain output.
    outStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));

    errorStream = newMessageStream();
    errorColor = new Color(Display.getDefault(), new RGB(255, 0, 0));
    errorStream.setColor(errorColor);
    errorStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnError"));

    greenStream = newMessageStream();
    greenColor = new Color(Display.getDefault(), new RGB(0, 192, 0));
    greenStream.setColor(greenColor);
    greenStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));

    // Registered only after all three streams exist, because propertyChange dereferences them.
    preferenceStore.addPropertyChangeListener(this);
  }

  public MessageConsoleStream getOutStream() {
    return outStream;
  }

  public MessageConsoleStream getErrorStream() {
    return errorStream;
  }

  public MessageConsoleStream getGreenStream() {
    return greenStream;
  }

  @Override
  protected void dispose() {
    // Colors are freed before the superclass cleanup. The plugin may already be gone during
    // shutdown, hence the null check before unregistering.
    errorColor.dispose();
    greenColor.dispose();
    super.dispose();
    if (RemotingPlugin.getDefault() != null) {
      RemotingPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    }
  }

  /**
   * Casts the new value straight to Boolean, as fired by the toggle actions' setValue(String,
   * boolean); keys other than the two show-on preferences are ignored.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if ("jrebel.remoting.showOnOutput".equals(event.getProperty())) {
      outStream.setActivateOnWrite((Boolean) event.getNewValue());
      greenStream.setActivateOnWrite((Boolean) event.getNewValue());
    } else if ("jrebel.remoting.showOnError".equals(event.getProperty())) {
      errorStream.setActivateOnWrite((Boolean) event.getNewValue());
    }
  }

}
