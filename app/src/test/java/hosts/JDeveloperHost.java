package hosts;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;

import org.w3c.dom.NodeList;

/**
 * Example of JDeveloper's part for the add-in: reads META-INF/extension.xml, creates each addin
 * class it names and calls initialize(), as the IDE does at start-up, then shows what the add-in
 * registered: its Java option providers and its toolbar entries.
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
    System.out.println("toolbar: " + Arrays.toString(Ide.getToolbar().getComponents()));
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
