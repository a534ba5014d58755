package hosts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.jdeveloper.library.JDK;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;

import org.w3c.dom.NodeList;

import com.talnolio.jrebel.config.EnableDisableJrebelController;

/**
 * Example of JDeveloper's part for the add-in: reads META-INF/extension.xml, creates each addin
 * class it names and calls initialize(), as the IDE does at start-up, then shows what the add-in
 * registered (its Java option providers and its toolbar entries), the options that the providers
 * give a Java process before and after each toolbar entry is pressed, and the balloons it shows.
 */
public class JDeveloperHost {

  public static void main(String[] args) throws Exception {
    for (String addinClass : addinClasses()) {
      Constructor<?> constructor = Class.forName(addinClass).getDeclaredConstructor();
      constructor.setAccessible(true);
      System.out.println("initialize " + addinClass);
      try {
        ((Addin) constructor.newInstance()).initialize();
      } catch (Throwable e) {
        // The IDE logs a failing add-in and goes on starting.
        System.out.println("initialize failed: " + e + (e.getCause() != null ? ", caused by " + e.getCause() : ""));
      }
    }
    for (JavaOptionProvider provider : JStarter.getJavaOptionProviders()) {
      System.out.println("Java option provider registered: " + provider.getClass().getName());
    }
    System.out.println("toolbar:" + texts(Ide.getToolbar()));
    System.out.println("options for Hello:" + options());
    for (Component component : Ide.getToolbar().getComponents()) {
      if (component instanceof AbstractButton) {
        ((AbstractButton) component).doClick();
        System.out.println("pressed " + ((AbstractButton) component).getText() + ", reloading enabled: " + EnableDisableJrebelController.isJrebelEnabled());
      }
    }
    System.out.println("options for Hello:" + options());
    for (Window window : Window.getWindows()) {
      if (window.isVisible()) {
        System.out.println("balloon shown:" + texts(window));
      }
    }
    System.exit(0);
  }

  /** The options that the providers give a JStarter run (of Hello), as JDeveloper asks when it starts a Java process. */
  private static String options() {
    final JStarter starter = new JStarter();
    final JDK jdk = new JDK() {
      @Override
      public File getJavaExecutable() {
        return new File(System.getProperty("java.home"), "bin/java");
      }

      @Override
      public Object getJavaVersion() {
        return System.getProperty("java.version");
      }
    };
    JRunProcess process = new JRunProcess() {
      @Override
      public Object getStarter() {
        return starter;
      }

      @Override
      public JDK getJdkDefinition() {
        return jdk;
      }
    };
    StringBuilder options = new StringBuilder();
    for (JavaOptionProvider provider : JStarter.getJavaOptionProviders()) {
      for (String option : provider.getJavaOptions(process)) {
        options.append(' ').append(option);
      }
    }
    return options.toString();
  }

  private static String texts(Container container) {
    StringBuilder texts = new StringBuilder();
    for (Component component : container.getComponents()) {
      if (component instanceof AbstractButton) {
        texts.append(' ').append(((AbstractButton) component).getText());
      } else if (component instanceof JLabel) {
        texts.append(' ').append(((JLabel) component).getText());
      } else if (component instanceof JTextComponent) {
        texts.append(' ').append(((JTextComponent) component).getText());
      } else if (component instanceof Container) {
        texts.append(texts((Container) component));
      }
    }
    return texts.toString();
  }

  static String[] addinClasses() throws Exception {
    try (InputStream in = JDeveloperHost.class.getClassLoader().getResourceAsStream("META-INF/extension.xml")) {
      NodeList addins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("addin");
      String[] names = new String[addins.getLength()];
      for (int i = 0; i < names.length; i++) {
        names[i] = addins.item(i).getTextContent().trim();
      }
      return names;
    }
  }
}
