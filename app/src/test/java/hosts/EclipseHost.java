package hosts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.talnolio.jdi.exceptionfilter.StaticNotifier;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Example of Eclipse's part for the plug-ins, without a workbench: each plug-in folder given (the
 * part's src/main/resources) is a bundle of an OSGi framework (Equinox), resolved against empty
 * bundles that stand for the platform plug-ins it requires (their classes are on the class path), and
 * Eclipse's runtime answers from that framework (Platform.getBundle, FileLocator). For each folder it
 * reads plugin.xml into Eclipse's extension registry, creates every class that plugin.xml names,
 * starts the Bundle-Activator with a bundle context and an in-memory preference store of its own,
 * and runs one hook: the project menu actions with an empty selection (remoting), the debugger
 * integration's attach event (debug), the agent provider's agent (embedder).
 */
public class EclipseHost {

  public static void main(String[] args) throws Exception {
    Framework framework = startFramework(args);
    startRegistry(args);
    for (String dir : args) {
      Manifest manifest = manifest(dir);
      String name = symbolicName(dir);
      System.out.println("== " + name);
      List<Object> created = new ArrayList<Object>();
      NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "plugin.xml")).getElementsByTagName("*");
      for (int i = 0; i < elements.getLength(); i++) {
        String className = ((Element) elements.item(i)).getAttribute("class");
        if (!className.isEmpty()) {
          created.add(create(className));
          System.out.println("created " + className);
        }
      }
      String activator = manifest.getMainAttributes().getValue("Bundle-Activator");
      if (activator != null) {
        try {
          Object plugin = create(activator);
          // Eclipse keeps the preferences of each plug-in; here they are held in memory.
          Field store = AbstractUIPlugin.class.getDeclaredField("preferenceStore");
          store.setAccessible(true);
          store.set(plugin, new MemoryPreferenceStore());
          ((BundleActivator) plugin).start(context(name, dir));
          System.out.println("started " + activator);
        } catch (Throwable e) {
          System.out.println("start failed: " + e);
        }
      }
      for (Object extension : created) {
        runHook(extension, dir);
      }
    }
    stopFramework(framework);
    System.exit(0);
  }

  /** Eclipse's extension registry, filled from every plug-in's plugin.xml before any plug-in starts. */
  public static void startRegistry(String... dirs) throws Exception {
    final Object token = new Object();
    final IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
    RegistryFactory.setDefaultRegistryProvider(() -> registry);
    for (String dir : dirs) {
      try (InputStream in = new FileInputStream(new File(dir, "plugin.xml"))) {
        registry.addContribution(in, ContributorFactorySimple.createContributor(symbolicName(dir)), false, dir, null, token);
      }
    }
  }

  /**
   * Starts the framework with the plug-in folders installed and resolved, and starts Eclipse's runtime
   * on it: Platform finds the plug-ins' bundles, FileLocator turns their entries into files.
   */
  public static Framework startFramework(String... dirs) throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("eclipse-host").toString());
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    Set<String> plugins = new LinkedHashSet<String>();
    Set<String> required = new LinkedHashSet<String>();
    for (String dir : dirs) {
      plugins.add(symbolicName(dir));
      String requires = manifest(dir).getMainAttributes().getValue("Require-Bundle");
      for (String require : requires == null ? new String[0] : requires.split(",")) {
        required.add(require.split(";")[0].trim());
      }
    }
    required.removeAll(plugins);
    for (String name : required) {
      context.installBundle("platform:" + name, platformBundle(name));
    }
    for (String dir : dirs) {
      context.installBundle("reference:" + new File(dir).getAbsoluteFile().toURI());
    }
    framework.adapt(FrameworkWiring.class).resolveBundles(null);
    InternalPlatform.getDefault().start(context);
    // what the activator of org.eclipse.equinox.common keeps when Eclipse starts it
    Field common = org.eclipse.core.internal.runtime.Activator.class.getDeclaredField("bundleContext");
    common.setAccessible(true);
    common.set(null, context);
    return framework;
  }

  /** Stops Eclipse's runtime and the framework, and removes the framework's storage. */
  public static void stopFramework(Framework framework) throws Exception {
    InternalPlatform.getDefault().stop(framework.getBundleContext());
    Field common = org.eclipse.core.internal.runtime.Activator.class.getDeclaredField("bundleContext");
    common.setAccessible(true);
    common.set(null, null);
    File storage = new File(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
    framework.stop();
    framework.waitForStop(10000);
    Files.walk(storage.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
  }

  /** A bundle that stands for a platform plug-in: its name only. */
  private static InputStream platformBundle(String name) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, name);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    new JarOutputStream(jar, manifest).close();
    return new ByteArrayInputStream(jar.toByteArray());
  }

  private static void runHook(Object extension, String dir) throws Exception {
    if (extension instanceof IObjectActionDelegate) {
      Action action = new Action() {
      };
      ((IObjectActionDelegate) extension).selectionChanged(action, StructuredSelection.EMPTY);
      System.out.println(extension.getClass().getSimpleName() + " on an empty selection: enabled=" + action.isEnabled());
    } else if (extension.getClass().getName().endsWith(".debug.RebelDebugPlugin")) {
      System.out.println("debugger attach event");
      StaticNotifier.notify(StaticNotifier.Event.ATTACHED, "not a JRebel VM");
    } else if (extension instanceof AgentProvider) {
      try {
        // Eclipse hands an executable extension its element from plugin.xml.
        for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(AgentProvider.EXTENSION_POINT)) {
          if (element.getContributor().getName().equals(symbolicName(dir))) {
            ((IExecutableExtension) extension).setInitializationData(element, "class", null);
          }
        }
        JRebel agent = ((AgentProvider) extension).getAgent();
        System.out.println("agent: " + agent);
        System.out.println("licensing: " + agent.getLicensing(JRebelConfiguration.getDefault()).getLicensingStatus());
      } catch (Throwable e) {
        System.out.println("licensing: " + e + (e.getCause() != null ? ", caused by " + e.getCause() : ""));
      }
    }
  }

  /** The preference values a plug-in reads, in memory instead of Eclipse's preference service. */
  static class MemoryPreferenceStore extends ScopedPreferenceStore {
    private final PreferenceStore values = new PreferenceStore();

    MemoryPreferenceStore() {
      super(InstanceScope.INSTANCE, "example");
    }

    @Override
    public boolean getBoolean(String name) {
      return values.getBoolean(name);
    }

    @Override
    public void setDefault(String name, boolean value) {
      values.setDefault(name, value);
    }

    @Override
    public void setValue(String name, boolean value) {
      values.setValue(name, value);
    }
  }

  private static Manifest manifest(String dir) throws Exception {
    try (InputStream in = new FileInputStream(new File(dir, "META-INF/MANIFEST.MF"))) {
      return new Manifest(in);
    }
  }

  private static String symbolicName(String dir) throws Exception {
    return manifest(dir).getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
  }

  private static Object create(String className) throws Exception {
    return Class.forName(className).getDeclaredConstructor().newInstance();
  }

  /** A bundle context for one plug-in folder, answering what the activators ask. */
  private static BundleContext context(final String name, final String dir) {
    final Bundle bundle = (Bundle) Proxy.newProxyInstance(EclipseHost.class.getClassLoader(), new Class<?>[] {Bundle.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getSymbolicName":
          return name;
        case "getHeaders":
          return new Hashtable<String, String>();
        case "getState":
          return Bundle.ACTIVE;
        case "getEntry":
          File file = new File(dir, (String) args[0]);
          return file.exists() ? file.toURI().toURL() : null;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "toString":
          return name;
        default:
          return null;
      }
    });
    return (BundleContext) Proxy.newProxyInstance(EclipseHost.class.getClassLoader(), new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getBundle":
          return bundle;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "toString":
          return "context of " + name;
        default:
          return null;
      }
    });
  }
}
