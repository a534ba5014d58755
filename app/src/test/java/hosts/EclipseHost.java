package hosts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.talnolio.jdi.exceptionfilter.StaticNotifier;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.extension.AgentProvider;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Example of Eclipse's part for the plug-ins, without a workbench: each plug-in folder given (the
 * part's src/main/resources) is a bundle of an OSGi framework (Equinox), resolved against empty
 * bundles that stand for the platform plug-ins it requires and those on the class path (their classes
 * are there), and Eclipse's runtime answers from that framework (Platform.getBundle, FileLocator).
 * After "-project folder url", Eclipse's workspace holds a Java project made from the folder. For
 * each plug-in folder it reads plugin.xml into Eclipse's extension registry, creates every class
 * that plugin.xml names, starts the Bundle-Activator with a bundle context and an in-memory
 * preference store of its own, and runs one hook: the project menu actions on the project
 * (remoting), the debugger integration's attach event (debug), the agent provider's agent
 * (embedder).
 */
public class EclipseHost {
  private static IProject project;
  private static URL server;
  private static IObjectActionDelegate toggleNature;
  /** the activator of org.eclipse.equinox.common */
  private static BundleActivator common;

  public static void main(String[] args) throws Exception {
    int at = Arrays.asList(args).indexOf("-project");
    String[] dirs = at < 0 ? args : Arrays.copyOf(args, at);
    Framework framework = startFramework(dirs);
    startRegistry(dirs);
    if (at >= 0) {
      project = openProject(framework, new File(args[at + 1]));
      server = new URL(args[at + 2]);
      // the server's address, as the project's properties page stores it
      new RemotingProject(project).setRemoteUrl(server);
    }
    for (String dir : dirs) {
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
    // the platform's own natures, builders and markers, from the plugin.xml of its jars
    for (Class<?> platform : new Class<?>[] {Platform.class, ContentTypeManager.class, EFS.class, ResourcesPlugin.class, JavaCore.class, ConsolePlugin.class}) {
      URL jar = platform.getProtectionDomain().getCodeSource().getLocation();
      try (InputStream in = new URL("jar:" + jar + "!/plugin.xml").openStream()) {
        String name = symbolicName(platform);
        registry.addContribution(in, ContributorFactorySimple.createContributor(name), false, name, null, token);
      }
    }
    PlatformBundles.context.registerService(IExtensionRegistry.class, registry, null);
  }

  /**
   * Starts the framework with the plug-in folders installed and resolved, and starts Eclipse's runtime
   * on it: Platform finds the plug-ins' bundles, FileLocator turns their entries into files.
   */
  public static Framework startFramework(String... dirs) throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    String storage = Files.createTempDirectory("eclipse-host").toString();
    config.put(Constants.FRAMEWORK_STORAGE, storage);
    config.put("osgi.instance.area", new File(storage, "workspace").toURI().toString());
    config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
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
    // and the platform plug-ins whose jars are on the class path
    for (URL url : Collections.list(EclipseHost.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
      try (InputStream in = url.openStream()) {
        String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
        if (name != null && name.startsWith("org.eclipse.") && !name.startsWith("org.eclipse.osgi")) {
          required.add(name.split(";")[0]);
        }
      }
    }
    required.removeAll(plugins);
    List<Bundle> platform = new ArrayList<Bundle>();
    for (String name : required) {
      platform.add(context.installBundle("platform:" + name, platformBundle(name)));
    }
    for (String dir : dirs) {
      context.installBundle("reference:" + new File(dir).getAbsoluteFile().toURI());
    }
    framework.adapt(FrameworkWiring.class).resolveBundles(null);
    for (Bundle bundle : platform) {
      bundle.start();
    }
    PlatformBundles.context = context;
    InternalPlatform.getDefault().start(context);
    startPlatform(framework, "org.eclipse.equinox.common", common = new org.eclipse.core.internal.runtime.Activator());
    return framework;
  }

  /** Stops Eclipse's runtime and the framework, and removes the framework's storage. */
  public static void stopFramework(Framework framework) throws Exception {
    InternalPlatform.getDefault().stop(framework.getBundleContext());
    common.stop(framework.getBundleContext());
    File storage = new File(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
    framework.stop();
    framework.waitForStop(10000);
    Files.walk(storage.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
  }

  /** Starts a platform plug-in's activator with the context of the bundle that stands for it. */
  private static void startPlatform(Framework framework, String name, BundleActivator activator) throws Exception {
    for (Bundle bundle : framework.getBundleContext().getBundles()) {
      if (name.equals(bundle.getSymbolicName())) {
        activator.start(bundle.getBundleContext());
      }
    }
  }

  /** Tells Eclipse's runtime the bundle of a platform class: the one that stands for its jar. */
  public static class PlatformBundles implements FrameworkUtilHelper {
    static BundleContext context;

    @Override
    public Optional<Bundle> getBundle(Class<?> type) {
      try {
        String name = symbolicName(type);
        return Arrays.stream(context.getBundles()).filter(bundle -> name.equals(bundle.getSymbolicName())).findFirst();
      } catch (Exception e) {
        return Optional.empty();
      }
    }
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
    if (extension instanceof IObjectActionDelegate && project != null) {
      IObjectActionDelegate delegate = (IObjectActionDelegate) extension;
      if (delegate instanceof SyncNowAction) {
        // the sync runs in a job that the action schedules
        List<Job> jobs = new ArrayList<Job>();
        IJobChangeListener scheduled = new JobChangeAdapter() {
          @Override
          public void scheduled(IJobChangeEvent event) {
            jobs.add(event.getJob());
          }
        };
        Job.getJobManager().addJobChangeListener(scheduled);
        runAction(delegate);
        Job.getJobManager().removeJobChangeListener(scheduled);
        for (Job job : jobs) {
          job.join();
        }
        System.out.println("SyncNowAction: synchronized with " + server);
        delegate = toggleNature;
      }
      // the nature's action, run again after the sync
      toggleNature = delegate;
      runAction(delegate);
      List<String> builders = new ArrayList<String>();
      for (ICommand command : project.getDescription().getBuildSpec()) {
        builders.add(command.getBuilderName());
      }
      System.out.println("ToggleNatureAction: natures " + Arrays.asList(project.getDescription().getNatureIds()) + ", builders " + builders);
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

  /** Runs a project menu action on the project selected. */
  private static void runAction(IObjectActionDelegate delegate) {
    Action action = new Action() {
    };
    delegate.selectionChanged(action, new StructuredSelection(project));
    delegate.run(action);
  }

  /**
   * Starts Eclipse's workspace (in the framework's instance area) and makes a Java project of the
   * folder, with its src folder as the source folder and build/classes as the output folder.
   */
  private static IProject openProject(Framework framework, File dir) throws Exception {
    startPlatform(framework, "org.eclipse.equinox.preferences", new org.eclipse.core.internal.preferences.Activator());
    // what the service component runtime does for the content type manager
    ContentTypeManager contentTypes = new ContentTypeManager();
    contentTypes.addRegistryChangeListener(RegistryFactory.getRegistry());
    framework.getBundleContext().registerService(IContentTypeManager.class, contentTypes, null);
    startPlatform(framework, ResourcesPlugin.PI_RESOURCES, new ResourcesPlugin());
    startPlatform(framework, JavaCore.PLUGIN_ID, new JavaCore());
    ConsolePlugin console = new ConsolePlugin();
    startPlatform(framework, ConsolePlugin.getUniqueIdentifier(), console);
    // the consoles, without the workbench's console view that would show their new output
    Field consoles = ConsolePlugin.class.getDeclaredField("fConsoleManager");
    consoles.setAccessible(true);
    consoles.set(console, new ConsoleManager() {
      @Override
      public void warnOfContentChange(IConsole console) {
      }
    });
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    // builders run only when asked (Build Automatically off)
    IWorkspaceDescription settings = workspace.getDescription();
    settings.setAutoBuilding(false);
    workspace.setDescription(settings);
    IProjectDescription description = workspace.newProjectDescription(dir.getName());
    description.setLocation(new Path(dir.getAbsolutePath()));
    description.setNatureIds(new String[] {JavaCore.NATURE_ID});
    IProject project = workspace.getRoot().getProject(dir.getName());
    project.create(description, null);
    project.open(null);
    JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(project.getFolder("src").getFullPath())},
        project.getFolder("build/classes").getFullPath(), null);
    System.out.println("project " + project.getName() + " at " + project.getLocation() + ", natures " + Arrays.asList(project.getDescription().getNatureIds()));
    return project;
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

  /** The symbolic name of the platform plug-in whose jar holds the class. */
  private static String symbolicName(Class<?> type) throws Exception {
    try (JarFile jar = new JarFile(type.getProtectionDomain().getCodeSource().getLocation().getPath())) {
      return jar.getManifest().getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
    }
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
