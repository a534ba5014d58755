// Stand-in for the IDE that loads a plug-in (example, not part of the platform API): it does the host's part and no
// more. It reads META-INF/plugin.xml from the class path, creates each class that the descriptor names, starts the
// application, project and module components and the startup activities as the IDE does, opens the settings panels and
// the tool windows on a stand-in project, and runs one action. Each screen is saved as a PNG in the directory given.
// Given a module folder (see StandInModule), the project has that module: the action runs on it, and given a main
// class too, the host runs it as the IDE runs a Java application under the plug-in's executor: the program runner that
// takes that executor patches the run profile, and the host prints the command line it would start.
package com.intellij.standin;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataConstants;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.content.Content;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PluginHost {

  private final Map<Class<?>, Object> appComponents = new ConcurrentHashMap<>();
  private final Map<Class<?>, Object> projectComponents = new ConcurrentHashMap<>();
  private final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();
  private final List<Configurable> configurables = new ArrayList<>();
  private final List<JFrame> frames = new ArrayList<>();
  private final Map<Configurable, JFrame> settingsFrames = new LinkedHashMap<>();
  private final Map<String, String> services = new ConcurrentHashMap<>();
  private final List<java.awt.Window> dialogs = new ArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "stand-in pooled thread");
    thread.setDaemon(true);
    return thread;
  });
  private final File screens;
  private Project project;
  private Object pluginDescriptor;
  private String actionToRun;
  private File moduleFolder;
  private StandInModule module;
  private String mainClass;
  private final List<com.intellij.execution.Executor> executors = new ArrayList<>();
  private final List<com.intellij.execution.runners.ProgramRunner> runners = new ArrayList<>();

  private PluginHost(File screens) {
    this.screens = screens;
  }

  /**
   * Arguments: the directory for the screen images (default: screens), the id of the action to run (default: the first),
   * the folder of the project's module (default: none), the main class of the module to run with the plug-in's executor.
   */
  public static void main(String[] args) throws Exception {
    PluginHost host = new PluginHost(new File(args.length > 0 ? args[0] : "screens"));
    host.actionToRun = args.length > 1 ? args[1] : null;
    host.mainClass = args.length > 3 ? args[3] : null;
    host.moduleFolder = args.length > 2 ? new File(args[2]) : null;
    host.screens.mkdirs();
    Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(PluginHost.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml"));
    host.load(descriptor.getDocumentElement());
    host.saveScreensAndClose();
    System.exit(0);
  }

  private void load(Element plugin) throws Exception {
    System.out.println("plug-in " + text(plugin, "id"));
    new ApplicationManager() {
      {
        ourApplication = (Application) stub(Application.class, appComponents);
      }
    };
    appComponents.put(ProjectManager.class, new StandInProjectManager());
    appComponents.put(ShowSettingsUtil.class, new StandInShowSettingsUtil());
    appComponents.put(DialogWrapperPeerFactory.class, new StandInDialogPeerFactory());
    appComponents.put(WindowManager.class, new StandInWindowManager());
    appComponents.put(com.intellij.util.net.HttpConfigurable.class, new com.intellij.util.net.HttpConfigurable());
    appComponents.put(com.intellij.openapi.progress.ProgressManager.class, new StandInProgressManager());
    appComponents.put(com.intellij.openapi.application.ApplicationInfo.class, new com.intellij.openapi.application.ApplicationInfo() {
      public com.intellij.openapi.util.BuildNumber getBuild() {
        return com.intellij.openapi.util.BuildNumber.fromString("IC-241.1");
      }

      public String getMajorVersion() {
        return "2024";
      }

      public String getMinorVersion() {
        return "1";
      }

      public String getVersionName() {
        return "stand-in IDE";
      }
    });
    appComponents.put(com.intellij.openapi.actionSystem.ActionManager.class, new StandInActionManager());
    appComponents.put(com.intellij.ide.IdeTooltipManager.class, new com.intellij.ide.IdeTooltipManager() {
      public java.awt.Color getTextForeground(boolean awtTooltip) {
        return javax.swing.UIManager.getColor("ToolTip.foreground");
      }

      public java.awt.Color getLinkForeground(boolean awtTooltip) {
        return java.awt.Color.BLUE;
      }
    });
    appComponents.put(com.intellij.openapi.vfs.LocalFileSystem.class, StandInModule.FileSystem.INSTANCE);
    appComponents.put(com.intellij.facet.FacetTypeRegistry.class, new StandInModule.FacetTypes());
    appComponents.put(com.intellij.openapi.command.CommandProcessor.class, new StandInCommandProcessor());
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(this::closeModalDialog, java.awt.AWTEvent.WINDOW_EVENT_MASK);
    appComponents.put(com.intellij.openapi.application.PathMacros.class, new StandInPathMacros());
    appComponents.put(com.intellij.ide.DataManager.class, new com.intellij.ide.DataManager() {
      public DataContext getDataContext() {
        return dataContext();
      }

      public DataContext getDataContext(Component component) {
        return dataContext();
      }

      public DataContext getDataContext(Component component, int x, int y) {
        return dataContext();
      }
    });
    pluginDescriptor = descriptor(plugin);
    project = (Project) stub(Project.class, projectComponents);
    module = moduleFolder == null ? null : new StandInModule(moduleFolder, project);
    projectComponents.put(DumbService.class, new DumbService() {
      public void runWhenSmart(Runnable runnable) {
        runnable.run();
      }

      public boolean isDumb() {
        return false;
      }
    });
    projectComponents.put(ToolWindowManager.class, new StandInToolWindowManager());
    projectComponents.put(com.intellij.openapi.module.ModuleManager.class, new StandInModuleManager());
    projectComponents.put(com.intellij.execution.RunManager.class, new StandInRunManager());
    projectComponents.put(com.intellij.openapi.fileEditor.FileEditorManager.class, new StandInFileEditorManager(project));

    Element extensionsElement = (Element) plugin.getElementsByTagName("extensions").item(0);
    for (Element service : children(extensionsElement, "applicationService")) {
      services.put(service.getAttribute("serviceInterface").isEmpty() ? service.getAttribute("serviceImplementation")
          : service.getAttribute("serviceInterface"), service.getAttribute("serviceImplementation"));
    }
    for (Element service : children(extensionsElement, "projectService")) {
      services.put(service.getAttribute("serviceInterface").isEmpty() ? service.getAttribute("serviceImplementation")
          : service.getAttribute("serviceInterface"), service.getAttribute("serviceImplementation"));
    }
    for (Element facetType : children(extensionsElement, "facetType")) {
      ((com.intellij.facet.FacetTypeRegistry) appComponents.get(com.intellij.facet.FacetTypeRegistry.class))
          .registerFacetType((com.intellij.facet.FacetType) create(facetType.getAttribute("implementation")));
      System.out.println("facet type registered: " + facetType.getAttribute("implementation"));
    }
    for (Element component : elements(plugin, "application-components", "component")) {
      start(text(component, "implementation-class"), instance -> {
        appComponents.put(instance.getClass(), instance);
        ((ApplicationComponent) instance).initComponent();
      });
    }
    Element extensions = (Element) plugin.getElementsByTagName("extensions").item(0);
    for (Element component : elements(plugin, "project-components", "component")) {
      start(text(component, "implementation-class"), instance -> {
        projectComponents.put(instance.getClass(), instance);
        ((ProjectComponent) instance).initComponent();
        ((ProjectComponent) instance).projectOpened();
      });
    }
    for (Element component : elements(plugin, "module-components", "component")) {
      if (module != null) {
        start(text(component, "implementation-class"), instance -> {
          module.add(instance);
          ((com.intellij.openapi.module.ModuleComponent) instance).initComponent();
          ((com.intellij.openapi.module.ModuleComponent) instance).projectOpened();
          ((com.intellij.openapi.module.ModuleComponent) instance).moduleAdded();
        });
      }
    }
    for (Element activity : children(extensions, "postStartupActivity")) {
      start(activity.getAttribute("implementation"), instance -> ((ProjectActivity) instance).execute(project, null));
    }
    for (Element settings : children(extensions, "xdebugger.settings")) {
      Object instance = create(settings.getAttribute("implementation"));
      appComponents.put(instance.getClass(), instance);
      configurables.add((Configurable) instance.getClass().getMethod("createConfigurable").invoke(instance));
    }
    for (Element configurable : children(extensions, "applicationConfigurable")) {
      configurables.add(configurable.hasAttribute("provider")
          ? ((com.intellij.openapi.options.ConfigurableProvider) create(configurable.getAttribute("provider"))).createConfigurable()
          : (Configurable) create(configurable.getAttribute("instance")));
    }
    for (Element extension : children(extensions, "executor")) {
      executors.add((com.intellij.execution.Executor) create(extension.getAttribute("implementation")));
      System.out.println("executor created: " + extension.getAttribute("implementation"));
    }
    for (Element extension : children(extensions, "programRunner")) {
      runners.add((com.intellij.execution.runners.ProgramRunner) create(extension.getAttribute("implementation")));
      System.out.println("programRunner created: " + extension.getAttribute("implementation"));
    }
    for (Configurable configurable : configurables) {
      onEventThread("settings panel " + configurable.getDisplayName(), () -> openSettings(configurable));
    }
    for (Element toolWindow : children(extensions, "toolWindow")) {
      String id = toolWindow.getAttribute("id");
      ToolWindowFactory factory = (ToolWindowFactory) create(toolWindow.getAttribute("factoryClass"));
      StandInToolWindow window = new StandInToolWindow(id);
      toolWindows.put(id, window.proxy);
      if (onEventThread("tool window " + id, () -> factory.createToolWindowContent(project, window.proxy))
          && onEventThread("tool window " + id, () -> show("Tool window " + id, window.tabs))) {
        System.out.println("tool window opened: " + id + " (" + window.tabs.getTabCount() + " tab)");
      }
    }
    List<Element> actions = elements(plugin, "actions", "action");
    StandInActionManager actionManager = (StandInActionManager) appComponents.get(com.intellij.openapi.actionSystem.ActionManager.class);
    for (Element group : elements(plugin, "actions", "group")) {
      actionManager.registerAction(group.getAttribute("id"), (AnAction) create(group.getAttribute("class")));
      System.out.println("action group created: " + group.getAttribute("id"));
    }
    for (Element action : actions) {
      actionManager.registerAction(action.getAttribute("id"), (AnAction) create(action.getAttribute("class")));
    }
    System.out.println("actions registered: " + actions.size());
    if (module != null && mainClass != null) {
      runWithAgent();
    }
    if ("TestConnection".equals(actionToRun)) {
      testConnection();
      return;
    }
    if (actionToRun == null && !actions.isEmpty()) {
      actionToRun = actions.get(0).getAttribute("id");
    }
    if (actionToRun != null) {
      AnAction action = actionManager.getAction(actionToRun);
      DataContext context = dataContext();
      System.out.println("running action " + actionToRun);
      onEventThread("action " + actionToRun,
          () -> action.actionPerformed(new AnActionEvent(null, context, "MainMenu", new Presentation(), null, 0)));
    }
  }

  /**
   * The pseudo-action TestConnection does the user's part on the Remote servers settings page: edits the first server
   * (the one the settings name), presses Test Connection in its dialog and prints the message the dialog shows when done.
   */
  private void testConnection() throws Exception {
    Configurable page = findPage(configurable -> "Remote servers".equals(configurable.getDisplayName()));
    if (page != null && onEventThread("settings panel Remote servers", () -> openSettings(page))) {
      List<Component> editor = components(settingsFrames.get(page));
      onEventThread("edit server", () -> {
        editor.stream().filter(c -> c instanceof javax.swing.JTable).map(c -> (javax.swing.JTable) c).findFirst().get().setRowSelectionInterval(0, 0);
        editor.stream().filter(c -> c instanceof javax.swing.JButton && "Edit".equals(((javax.swing.JButton) c).getText())).map(c -> (javax.swing.JButton) c).findFirst().get().doClick();
      });
      List<Component> dialog = components(dialogs.get(dialogs.size() - 1));
      javax.swing.JButton test = dialog.stream().filter(c -> c instanceof javax.swing.JButton && "Test Connection".equals(((javax.swing.JButton) c).getText()))
          .map(c -> (javax.swing.JButton) c).findFirst().get();
      Map<Component, String> before = new LinkedHashMap<>();
      dialog.stream().filter(c -> c instanceof javax.swing.JLabel).forEach(c -> before.put(c, ((javax.swing.JLabel) c).getText()));
      onEventThread("Test Connection", test::doClick);
      for (int i = 0; i < 300 && !test.isEnabled(); i++) {
        Thread.sleep(100);
      }
      onEventThread("dialog message", () -> before.forEach((label, text) -> {
        if (!String.valueOf(text).equals(((javax.swing.JLabel) label).getText())) {
          System.out.println("dialog message: " + ((javax.swing.JLabel) label).getText());
        }
      }));
    }
  }

  /** The first registered settings page, of the panels or of their sub-pages, that is the one wanted. */
  private Configurable findPage(java.util.function.Predicate<Configurable> wanted) {
    List<Configurable> pages = new ArrayList<>(configurables);
    for (int i = 0; i < pages.size(); i++) {
      if (wanted.test(pages.get(i))) {
        return pages.get(i);
      }
      if (pages.get(i) instanceof Configurable.Composite) {
        pages.addAll(java.util.Arrays.asList(((Configurable.Composite) pages.get(i)).getConfigurables()));
      }
    }
    return null;
  }

  private static List<Component> components(java.awt.Container container) {
    List<Component> all = new ArrayList<>();
    for (Component child : container.getComponents()) {
      all.add(child);
      if (child instanceof java.awt.Container) {
        all.addAll(components((java.awt.Container) child));
      }
    }
    return all;
  }

  /**
   * Runs the module's main class as the IDE runs a Java application under an executor: a run profile of the module (its
   * compiler output on the class path, this JVM as its JDK) goes to the first program runner that can run it under
   * that executor, which patches its parameters before the start; the host then prints the command line it would start.
   */
  private void runWithAgent() throws Exception {
    com.intellij.execution.configurations.ConfigurationType type = (com.intellij.execution.configurations.ConfigurationType) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {com.intellij.execution.configurations.ConfigurationType.class},
        (t, m, a) -> "getId".equals(m.getName()) ? "Application" : "getDisplayName".equals(m.getName()) ? "Application" : defaultValue(m));
    StandInRunConfiguration profile = new StandInRunConfiguration(type, mainClass);
    for (com.intellij.execution.Executor executor : executors) {
      for (com.intellij.execution.runners.ProgramRunner runner : runners) {
        if (runner instanceof com.intellij.execution.impl.DefaultJavaProgramRunner && runner.canRun(executor.getId(), profile)) {
          com.intellij.execution.configurations.JavaParameters parameters = profile.parameters();
          ((com.intellij.execution.impl.DefaultJavaProgramRunner) runner).patch(parameters, null, profile, true);
          System.out.println(executor.getActionName() + " (" + runner.getClass().getName() + "), command line:");
          System.out.println("  " + parameters.getJdk().getVMExecutablePath() + " " + parameters.getVMParametersList().getParametersString()
              + " -classpath " + parameters.getClassPath().getPathsString() + " " + parameters.getMainClass());
          break;
        }
      }
    }
  }

  /** A Java application run configuration of the project's module. */
  private final class StandInRunConfiguration extends com.intellij.execution.configurations.LocatableConfigurationBase {
    private final com.intellij.execution.configurations.ConfigurationType type;

    StandInRunConfiguration(com.intellij.execution.configurations.ConfigurationType type, String name) {
      super(project, null, name);
      this.type = type;
    }

    public com.intellij.execution.configurations.ConfigurationType getType() {
      return type;
    }

    /** The parameters of a start: this JVM as the JDK, the module's compiler output as the class path. */
    com.intellij.execution.configurations.JavaParameters parameters() {
      com.intellij.execution.configurations.JavaParameters parameters = new com.intellij.execution.configurations.JavaParameters();
      String home = System.getProperty("java.home");
      parameters.setJdk((com.intellij.openapi.projectRoots.ProjectJdk) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {com.intellij.openapi.projectRoots.ProjectJdk.class}, (jdk, m, a) -> {
            switch (m.getName()) {
              case "getHomePath":
                return home;
              case "getVMExecutablePath":
                return new File(home, "bin/java").getPath();
              case "getName":
              case "getVersionString":
                return System.getProperty("java.version");
              default:
                return defaultValue(m);
            }
          }));
      parameters.setMainClass(getName());
      parameters.getClassPath().add(module.output().getPath());
      return parameters;
    }

    public com.intellij.openapi.module.Module[] getModules() {
      return new com.intellij.openapi.module.Module[] {module.module};
    }

    public void checkConfiguration() {
    }

    public com.intellij.openapi.util.JDOMExternalizable createRunnerSettings(com.intellij.execution.configurations.ConfigurationInfoProvider provider) {
      return null;
    }

    public com.intellij.openapi.options.SettingsEditor<? extends com.intellij.execution.configurations.RunConfiguration> getConfigurationEditor() {
      return null;
    }

    public com.intellij.openapi.options.SettingsEditor<com.intellij.openapi.util.JDOMExternalizable> getRunnerSettingsEditor(
        com.intellij.execution.runners.JavaProgramRunner runner) {
      return null;
    }

    public com.intellij.execution.configurations.RunProfileState getState(DataContext context, com.intellij.execution.runners.RunnerInfo info,
        com.intellij.execution.configurations.RunnerSettings settings, com.intellij.execution.configurations.ConfigurationPerRunnerSettings perRunner) {
      return null;
    }
  }

  /** What the user has selected: the project and its module. */
  private DataContext dataContext() {
    return dataId -> DataConstants.PROJECT.equals(dataId) ? project : DataConstants.MODULE.equals(dataId) && module != null ? module.module : null;
  }

  interface Start {
    void run(Object instance) throws Exception;
  }

  /** Creates and starts one class; as in the IDE, a failing plug-in class is reported and the rest go on. */
  private void start(String className, Start start) {
    try {
      start.run(create(className));
      System.out.println("started: " + className);
    } catch (Throwable e) {
      System.out.println("failed to start: " + className + ": " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
    }
  }

  /** Runs a step of the plug-in on the event thread; as in the IDE, a failure is reported and the rest go on. */
  private static boolean onEventThread(String what, Runnable step) throws Exception {
    try {
      SwingUtilities.invokeAndWait(step);
      return true;
    } catch (java.lang.reflect.InvocationTargetException e) {
      Throwable cause = e.getCause();
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      System.out.println("failed: " + what + ": " + cause);
      return false;
    }
  }

  /** A modal dialog waits for the user: the host keeps it for its screen and closes its window as the user does. */
  private void closeModalDialog(java.awt.AWTEvent event) {
    if (event.getID() == java.awt.event.WindowEvent.WINDOW_OPENED && event.getSource() instanceof java.awt.Dialog
        && ((java.awt.Dialog) event.getSource()).isModal()) {
      java.awt.Dialog dialog = (java.awt.Dialog) event.getSource();
      dialogs.add(dialog);
      System.out.println("modal dialog shown: " + dialog.getTitle());
      SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    }
  }

  private void openSettings(Configurable configurable) {
    if (settingsFrames.containsKey(configurable)) {
      settingsFrames.get(configurable).toFront();
      System.out.println("settings panel shown: " + configurable.getDisplayName());
      return;
    }
    JComponent component = configurable.createComponent();
    configurable.reset();
    settingsFrames.put(configurable, show("Settings - " + configurable.getDisplayName(), component));
    System.out.println("settings panel opened: " + configurable.getDisplayName());
  }

  private JFrame show(String title, Component content) {
    JFrame frame = new JFrame(title);
    frame.add(content);
    frame.pack();
    frame.setVisible(true);
    frames.add(frame);
    return frame;
  }

  private void saveScreensAndClose() throws Exception {
    Thread.sleep(1500);
    SwingUtilities.invokeAndWait(() -> {
      List<java.awt.Window> windows = new ArrayList<>(frames);
      windows.addAll(dialogs);
      for (int i = 0; i < windows.size(); i++) {
        java.awt.Window window = windows.get(i);
        window.pack(); // the plug-in may have changed its texts since the window opened
        String title = window instanceof JFrame ? ((JFrame) window).getTitle() : ((java.awt.Dialog) window).getTitle();
        Component content = ((javax.swing.RootPaneContainer) window).getContentPane();
        BufferedImage image = new BufferedImage(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), BufferedImage.TYPE_INT_RGB);
        content.printAll(image.getGraphics());
        File file = new File(screens, (i + 1) + "-" + String.valueOf(title).replaceAll("[^A-Za-z0-9]+", "_") + ".png");
        try {
          ImageIO.write(image, "png", file);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
        System.out.println("screen saved: " + file);
        window.dispose();
      }
    });
  }

  /** Creates a class the way the IDE does: with no arguments, or with the project, or with services it has. */
  private Object create(String className) throws Exception {
    Class<?> type = Class.forName(className);
    for (Constructor<?> constructor : type.getDeclaredConstructors()) {
      Class<?>[] parameters = constructor.getParameterTypes();
      Object[] arguments = new Object[parameters.length];
      boolean resolved = true;
      for (int i = 0; i < parameters.length; i++) {
        arguments[i] = parameters[i] == Project.class ? project
            : parameters[i] == com.intellij.openapi.module.Module.class && module != null ? module.module : find(appComponents, parameters[i]);
        resolved &= arguments[i] != null;
      }
      if (resolved) {
        constructor.setAccessible(true);
        Object instance = constructor.newInstance(arguments);
        loadState(instance);
        return instance;
      }
    }
    throw new IllegalStateException("Cannot create " + className);
  }

  /**
   * As the IDE does for a class that keeps its state: reads the component of its name from its storage file under
   * the configuration directory (system property idea.config.path, sub-directory options) and hands the options on.
   */
  @SuppressWarnings("unchecked")
  private static void loadState(Object instance) throws Exception {
    com.intellij.openapi.components.State state = instance.getClass().getAnnotation(com.intellij.openapi.components.State.class);
    String configPath = System.getProperty("idea.config.path");
    if (state == null || configPath == null || !(instance instanceof com.intellij.openapi.components.PersistentStateComponent)) {
      return;
    }
    for (com.intellij.openapi.components.Storage storage : state.storages()) {
      File file = new File(configPath, "options/" + (storage.file().isEmpty() ? storage.value() : storage.file()).replace("$APP_CONFIG$/", ""));
      if (!file.isFile()) {
        continue;
      }
      for (Element component : children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement(), "component")) {
        if (state.name().equals(component.getAttribute("name"))) {
          com.intellij.openapi.components.PersistentStateComponent<Object> persistent = (com.intellij.openapi.components.PersistentStateComponent<Object>) instance;
          Object bean = persistent.getState();
          for (Element option : children(component, "option")) {
            setOption(bean, option);
          }
          persistent.loadState(bean);
          System.out.println("settings loaded: " + state.name() + " from " + file);
        }
      }
    }
  }

  /** Sets a property of a state bean from its stored text (or its map of entries), through its setter or its public field. */
  private static void setOption(Object bean, Element option) throws Exception {
    String name = option.getAttribute("name");
    for (Method setter : bean.getClass().getMethods()) {
      if (setter.getName().equalsIgnoreCase("set" + name) && setter.getParameterCount() == 1) {
        setter.invoke(bean, valueOf(setter.getParameterTypes()[0], option));
        return;
      }
    }
    java.lang.reflect.Field field = bean.getClass().getField(name);
    field.set(bean, valueOf(field.getType(), option));
  }

  private static Object valueOf(Class<?> type, Element option) {
    if (Map.class.isAssignableFrom(type)) {
      Map<String, String> map = new LinkedHashMap<>();
      for (Element entry : elements(option, "map", "entry")) {
        map.put(entry.getAttribute("key"), entry.getAttribute("value"));
      }
      return map;
    }
    String value = option.getAttribute("value");
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);
    }
    return type == int.class || type == Integer.class ? (Object) Integer.valueOf(value) : value;
  }

  private static Object find(Map<Class<?>, Object> components, Class<?> type) {
    for (Object component : components.values()) {
      if (type.isInstance(component)) {
        return component;
      }
    }
    return null;
  }

  /** A component, or a service that the descriptor names, created when first asked for. */
  private Object service(Map<Class<?>, Object> components, Class<?> type) {
    Object found = find(components, type);
    String implementation = services.get(type.getName());
    if (found == null && implementation != null) {
      try {
        found = create(implementation);
        components.put(found.getClass(), found);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create service " + implementation, e);
      }
    }
    return found;
  }

  private static Object findByName(Map<Class<?>, Object> components, String name) {
    for (Object component : components.values()) {
      if (component instanceof BaseComponent && name.equals(((BaseComponent) component).getComponentName())) {
        return component;
      }
    }
    return null;
  }

  /** An interface of the platform answered from the host: its components, its message bus, its threads. */
  private Object stub(Class<?> type, Map<Class<?>, Object> components) {
    MessageBus bus = (MessageBus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageBus.class}, new StandInMessageBus());
    InvocationHandler handler = (proxy, method, args) -> {
      switch (method.getName()) {
        case "getComponent":
        case "getService":
          return args[0] instanceof Class ? service(components, (Class<?>) args[0]) : findByName(components, (String) args[0]);
        case "getMessageBus":
          return bus;
        case "getPlugin":
          return pluginDescriptor;
        case "getName":
          return "stand-in project";
        case "getBasePath":
          return new File(".").getAbsolutePath();
        case "getBaseDir":
          return StandInModule.FileSystem.INSTANCE.findFileByIoFile(new File(".").getAbsoluteFile());
        case "invokeLater":
          SwingUtilities.invokeLater((Runnable) args[0]);
          return null;
        case "invokeAndWait":
          if (SwingUtilities.isEventDispatchThread()) {
            ((Runnable) args[0]).run();
          } else {
            SwingUtilities.invokeAndWait((Runnable) args[0]);
          }
          return null;
        case "executeOnPooledThread":
          return pool.submit((Runnable) args[0]);
        case "runWriteAction": // as in the IDE, one write action at a time
          synchronized (this) {
            return runAction(method, args[0]);
          }
        case "runReadAction":
          return runAction(method, args[0]);
        case "isDispatchThread":
          return SwingUtilities.isEventDispatchThread();
        case "isInitialized":
        case "isOpen":
          return true;
        case "toString":
          return "stand-in " + type.getSimpleName();
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        default:
          return defaultValue(method);
      }
    };
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, handler);
  }

  private static Object runAction(Method method, Object action) throws Exception {
    if (action instanceof Runnable) {
      ((Runnable) action).run();
      return null;
    }
    return method.getParameterTypes()[0].getMethod("compute").invoke(action);
  }

  private static Object defaultValue(Method method) {
    Class<?> type = method.getReturnType();
    if (type == boolean.class) {
      return false;
    }
    if (type.isPrimitive() && type != void.class) {
      return type == long.class ? 0L : type == double.class ? 0d : type == float.class ? 0f : (Object) 0;
    }
    if (type.isArray()) {
      return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
    }
    return null;
  }

  /** Delivers each message to the listeners subscribed to its topic, in the caller's thread. */
  private final class StandInMessageBus implements InvocationHandler {
    private final Map<Topic<?>, List<Object>> listeners = new ConcurrentHashMap<>();

    public Object invoke(Object proxy, Method method, Object[] args) {
      switch (method.getName()) {
        case "connect":
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {method.getReturnType()}, (connection, m, a) -> {
            if ("subscribe".equals(m.getName()) && a.length == 2) {
              listeners.computeIfAbsent((Topic<?>) a[0], t -> new ArrayList<>()).add(a[1]);
            }
            return defaultValue(m);
          });
        case "syncPublisher":
        case "asyncPublisher":
          Topic<?> topic = (Topic<?>) args[0];
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {topic.getListenerClass()}, (publisher, m, a) -> {
            for (Object listener : listeners.getOrDefault(topic, new ArrayList<>())) {
              m.invoke(listener, a);
            }
            return defaultValue(m);
          });
        default:
          return defaultValue(method);
      }
    }
  }

  /** A tool window whose tabs are the contents that the plug-in adds to it. */
  private final class StandInToolWindow {
    final JTabbedPane tabs = new JTabbedPane();
    final ToolWindow proxy;

    StandInToolWindow(String id) {
      Object contentManager = Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {com.intellij.ui.content.ContentManager.class}, (manager, m, a) -> {
            if ("addContent".equals(m.getName())) {
              Content content = (Content) a[0];
              tabs.addTab(content.getDisplayName() == null || content.getDisplayName().isEmpty() ? id : content.getDisplayName(), content.getComponent());
            } else if ("getContents".equals(m.getName())) {
              return new Content[0];
            }
            return defaultValue(m);
          });
      proxy = (ToolWindow) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ToolWindow.class}, (window, m, a) -> {
        switch (m.getName()) {
          case "getContentManager":
            return contentManager;
          case "activate":
          case "show":
            System.out.println("tool window shown: " + id);
            if (a != null && a.length > 0 && a[0] != null) {
              ((Runnable) a[0]).run();
            }
            return null;
          case "isVisible":
          case "isAvailable":
            return true;
          default:
            return defaultValue(m);
        }
      });
    }
  }

  private final class StandInProjectManager extends ProjectManager {
    public void addProjectManagerListener(ProjectManagerListener listener) {
    }

    public void removeProjectManagerListener(ProjectManagerListener listener) {
    }

    public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
    }

    public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
    }

    public Project[] getOpenProjects() {
      return new Project[] {project};
    }

    public Project getDefaultProject() {
      return project;
    }

    public boolean closeProject(Project project) {
      return false;
    }

    public void reloadProject(Project project) {
    }
  }

  private final class StandInToolWindowManager extends ToolWindowManager {
    public ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor) {
      return null;
    }

    public ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor, com.intellij.openapi.Disposable disposable) {
      return null;
    }

    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
      return null;
    }

    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor, com.intellij.openapi.Disposable disposable) {
      return null;
    }

    public void unregisterToolWindow(String id) {
    }

    public void activateEditorComponent() {
    }

    public boolean isEditorComponentActive() {
      return false;
    }

    public String[] getToolWindowIds() {
      return toolWindows.keySet().toArray(new String[0]);
    }

    public String getActiveToolWindowId() {
      return null;
    }

    public ToolWindow getToolWindow(String id) {
      return toolWindows.get(id);
    }

    public void invokeLater(Runnable runnable) {
      SwingUtilities.invokeLater(runnable);
    }

    public ActionCallback requestFocus(Component component, boolean forced) {
      return new ActionCallback.Done();
    }

    public ActionCallback requestFocus(ActionCallback.Runnable command, boolean forced) {
      return new ActionCallback.Done();
    }
  }

  /**
   * The plug-in as the IDE describes it: its id, name and version, installed in the folder of its id under the plug-ins
   * folder (system property idea.plugins.path), or without one in the working directory.
   */
  private Object descriptor(Element plugin) {
    NodeList version = plugin.getElementsByTagName("version");
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {com.intellij.ide.plugins.IdeaPluginDescriptor.class}, (d, m, a) -> {
      switch (m.getName()) {
        case "getName":
          return text(plugin, "name");
        case "getVersion":
          return version.getLength() > 0 ? version.item(0).getTextContent().trim() : "stand-in";
        case "getPath":
          String plugins = System.getProperty("idea.plugins.path");
          return plugins == null ? new File(".").getAbsoluteFile() : new File(plugins, text(plugin, "id")).getAbsoluteFile();
        default:
          return defaultValue(m);
      }
    });
  }

  /** The actions of the descriptor by id; a toolbar shows its group's actions as buttons. */
  private final class StandInActionManager extends com.intellij.openapi.actionSystem.ActionManager {
    private final Map<String, AnAction> actions = new LinkedHashMap<>();

    public com.intellij.openapi.actionSystem.ActionPopupMenu createActionPopupMenu(String place, com.intellij.openapi.actionSystem.ActionGroup group) {
      return null;
    }

    public com.intellij.openapi.actionSystem.ActionToolbar createActionToolbar(String place, com.intellij.openapi.actionSystem.ActionGroup group, boolean horizontal) {
      javax.swing.JPanel buttons = new javax.swing.JPanel();
      for (AnAction child : group.getChildren(null)) {
        buttons.add(new javax.swing.JButton(child.getTemplatePresentation().getText()));
      }
      return (com.intellij.openapi.actionSystem.ActionToolbar) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {com.intellij.openapi.actionSystem.ActionToolbar.class}, (toolbar, m, a) -> "getComponent".equals(m.getName()) ? buttons : defaultValue(m));
    }

    public AnAction getAction(String id) {
      return actions.get(id);
    }

    public String getId(AnAction action) {
      for (Map.Entry<String, AnAction> entry : actions.entrySet()) {
        if (entry.getValue() == action) {
          return entry.getKey();
        }
      }
      return null;
    }

    public void registerAction(String id, AnAction action) {
      actions.put(id, action);
    }

    public void registerAction(String id, AnAction action, com.intellij.openapi.extensions.PluginId pluginId) {
      actions.put(id, action);
    }

    public void unregisterAction(String id) {
      actions.remove(id);
    }

    public String[] getActionIds(String prefix) {
      return actions.keySet().stream().filter(id -> id.startsWith(prefix)).toArray(String[]::new);
    }

    public boolean isGroup(String id) {
      return actions.get(id) instanceof com.intellij.openapi.actionSystem.ActionGroup;
    }

    public JComponent createButtonToolbar(String place, com.intellij.openapi.actionSystem.ActionGroup group) {
      return createActionToolbar(place, group, true).getComponent();
    }

    public AnAction getActionOrStub(String id) {
      return actions.get(id);
    }

    public String getComponentName() {
      return "ActionManager";
    }

    public void initComponent() {
    }

    public void disposeComponent() {
    }
  }

  /** The path macros that the user defines (none here); run parameters are expanded with them. */
  private static final class StandInPathMacros extends com.intellij.openapi.application.PathMacros {
    private final Map<String, String> macros = new ConcurrentHashMap<>();

    public Set<String> getAllMacroNames() {
      return macros.keySet();
    }

    public Set<String> getUserMacroNames() {
      return macros.keySet();
    }

    public Set<String> getSystemMacroNames() {
      return java.util.Collections.emptySet();
    }

    public String getValue(String name) {
      return macros.get(name);
    }

    public void setMacro(String name, String value) {
      macros.put(name, value);
    }

    public void removeMacro(String name) {
      macros.remove(name);
    }

    public void removeAllMacros() {
      macros.clear();
    }
  }

  /** The stand-in project keeps no run configurations: the host's run (see runWithAgent) is made for the one start. */
  private static final class StandInRunManager extends com.intellij.execution.RunManager {
    public com.intellij.execution.configurations.ConfigurationType[] getConfigurationFactories() {
      return new com.intellij.execution.configurations.ConfigurationType[0];
    }

    public com.intellij.execution.configurations.RunConfiguration[] getConfigurations(com.intellij.execution.configurations.ConfigurationType type) {
      return new com.intellij.execution.configurations.RunConfiguration[0];
    }

    public com.intellij.execution.configurations.RunConfiguration[] getAllConfigurations() {
      return new com.intellij.execution.configurations.RunConfiguration[0];
    }

    public com.intellij.execution.configurations.RunConfiguration getTempConfiguration() {
      return null;
    }

    public boolean isTemporary(com.intellij.execution.configurations.RunConfiguration configuration) {
      return false;
    }

    public void makeStable(com.intellij.execution.configurations.RunConfiguration configuration) {
    }

    public com.intellij.execution.RunnerAndConfigurationSettings getSelectedConfiguration() {
      return null;
    }

    public com.intellij.execution.RunnerAndConfigurationSettings createRunConfiguration(String name,
        com.intellij.execution.configurations.ConfigurationFactory type) {
      return null;
    }

    public void registerStepBeforeRun(String id, com.intellij.util.Function<com.intellij.execution.configurations.RunConfiguration, String> step,
        com.intellij.util.Function<com.intellij.execution.configurations.RunConfiguration, String> description) {
    }

    public Set<String> getRegisteredStepsBeforeRun() {
      return java.util.Collections.emptySet();
    }

    public com.intellij.util.Function<com.intellij.execution.configurations.RunConfiguration, String> getStepBeforeRun(String id) {
      return null;
    }

    public String getStepBeforeRunDescription(String id, com.intellij.execution.configurations.RunConfiguration configuration) {
      return null;
    }
  }

  /** The stand-in project's modules: the one given, if any. */
  private final class StandInModuleManager extends com.intellij.openapi.module.ModuleManager {
    public com.intellij.openapi.module.Module newModule(String filePath) {
      throw new UnsupportedOperationException("the stand-in project has only the module given to the host");
    }

    public com.intellij.openapi.module.Module newModule(String filePath, com.intellij.openapi.module.ModuleType type) {
      throw new UnsupportedOperationException("the stand-in project has only the module given to the host");
    }

    public com.intellij.openapi.module.Module loadModule(String filePath) {
      throw new UnsupportedOperationException("the stand-in project has only the module given to the host");
    }

    public void disposeModule(com.intellij.openapi.module.Module module) {
    }

    public com.intellij.openapi.module.Module[] getModules() {
      return module == null ? new com.intellij.openapi.module.Module[0] : new com.intellij.openapi.module.Module[] {module.module};
    }

    public com.intellij.openapi.module.Module findModuleByName(String name) {
      return module != null && module.module.getName().equals(name) ? module.module : null;
    }

    public com.intellij.openapi.module.Module[] getSortedModules() {
      return getModules();
    }

    public java.util.Comparator<com.intellij.openapi.module.Module> moduleDependencyComparator() {
      return (a, b) -> 0;
    }

    public List<com.intellij.openapi.module.Module> getModuleDependentModules(com.intellij.openapi.module.Module module) {
      return new ArrayList<>();
    }

    public boolean isModuleDependent(com.intellij.openapi.module.Module module, com.intellij.openapi.module.Module onModule) {
      return false;
    }

    public com.intellij.util.graph.Graph<com.intellij.openapi.module.Module> moduleGraph() {
      return null;
    }

    public void addModuleListener(com.intellij.openapi.project.ModuleListener listener) {
    }

    public void addModuleListener(com.intellij.openapi.project.ModuleListener listener, com.intellij.openapi.Disposable parent) {
    }

    public void removeModuleListener(com.intellij.openapi.project.ModuleListener listener) {
    }

    public com.intellij.openapi.module.ModifiableModuleModel getModifiableModel() {
      return null;
    }

    public String[] getModuleGroupPath(com.intellij.openapi.module.Module module) {
      return null;
    }
  }

  private final class StandInWindowManager extends WindowManager {
    public void doNotSuggestAsParent(java.awt.Window window) {
    }

    public java.awt.Window suggestParentWindow(Project project) {
      return findVisibleFrame();
    }

    public com.intellij.openapi.wm.StatusBar getStatusBar(Project project) {
      return null;
    }

    public JFrame getFrame(Project project) {
      return findVisibleFrame();
    }

    public com.intellij.openapi.wm.IdeFrame getIdeFrame(Project project) {
      return null;
    }

    public boolean isInsideScreenBounds(int x, int y, int width) {
      return true;
    }

    public boolean isInsideScreenBounds(int x, int y) {
      return true;
    }

    public com.intellij.openapi.wm.IdeFrame[] getAllFrames() {
      return new com.intellij.openapi.wm.IdeFrame[0];
    }

    public com.intellij.openapi.wm.IdeFrame[] getAllProjectFrames() {
      return new com.intellij.openapi.wm.IdeFrame[0];
    }

    /** The project's frame: the first window the host opened. */
    public JFrame findVisibleFrame() {
      return frames.isEmpty() ? null : frames.get(0);
    }
  }

  private final class StandInDialogPeerFactory extends DialogWrapperPeerFactory {
    public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) {
      return new StandInDialogPeer(null);
    }

    public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) {
      return new StandInDialogPeer(null);
    }

    public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) {
      return new StandInDialogPeer(parent == null ? null : SwingUtilities.getWindowAncestor(parent));
    }
  }

  /** A dialog of the plug-in as a window; it does not block, so that the host goes on and saves the screen. */
  private final class StandInDialogPeer extends DialogWrapperPeer {
    private final javax.swing.JDialog dialog;

    StandInDialogPeer(java.awt.Window owner) {
      dialog = new javax.swing.JDialog(owner);
      dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }

    public void setUndecorated(boolean undecorated) {
      dialog.setUndecorated(undecorated);
    }

    public void addMouseListener(java.awt.event.MouseListener listener) {
      dialog.addMouseListener(listener);
    }

    public void addMouseListener(java.awt.event.MouseMotionListener listener) {
      dialog.addMouseMotionListener(listener);
    }

    public void addKeyListener(java.awt.event.KeyListener listener) {
      dialog.addKeyListener(listener);
    }

    public void toFront() {
      dialog.toFront();
    }

    public void toBack() {
      dialog.toBack();
    }

    protected void dispose() {
      dialog.dispose();
    }

    public java.awt.Container getContentPane() {
      return dialog.getContentPane();
    }

    public java.awt.Window getOwner() {
      return dialog.getOwner();
    }

    public java.awt.Window getWindow() {
      return dialog;
    }

    public javax.swing.JRootPane getRootPane() {
      return dialog.getRootPane();
    }

    public java.awt.Dimension getSize() {
      return dialog.getSize();
    }

    public String getTitle() {
      return dialog.getTitle();
    }

    public java.awt.Dimension getPreferredSize() {
      return dialog.getPreferredSize();
    }

    public void setModal(boolean modal) {
    }

    public boolean isVisible() {
      return dialog.isVisible();
    }

    public boolean isShowing() {
      return dialog.isShowing();
    }

    public void setSize(int width, int height) {
      dialog.setSize(width, height);
    }

    public void setTitle(String title) {
      dialog.setTitle(title);
    }

    public void isResizable() {
    }

    public void setResizable(boolean resizable) {
      dialog.setResizable(resizable);
    }

    public java.awt.Point getLocation() {
      return dialog.getLocation();
    }

    public void setLocation(java.awt.Point location) {
      dialog.setLocation(location);
    }

    public void setLocation(int x, int y) {
      dialog.setLocation(x, y);
    }

    public void show() {
      dialog.pack();
      dialog.setVisible(true);
      dialogs.add(dialog);
      System.out.println("dialog shown: " + dialog.getTitle());
    }

    public void setContentPane(JComponent content) {
      dialog.setContentPane(content);
    }

    public void centerInParent() {
      dialog.setLocationRelativeTo(dialog.getOwner());
    }

    public void validate() {
      dialog.validate();
    }

    public void repaint() {
      dialog.repaint();
    }

    public void pack() {
      dialog.pack();
    }
  }

  /** Runs a task of the plug-in on a pooled thread, as the IDE runs a background task, then its onSuccess on the event thread. */
  private final class StandInProgressManager extends com.intellij.openapi.progress.ProgressManager {
    private final com.intellij.openapi.progress.ProgressIndicator indicator = (com.intellij.openapi.progress.ProgressIndicator) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {com.intellij.openapi.progress.ProgressIndicator.class}, (p, m, a) -> defaultValue(m));

    public void run(com.intellij.openapi.progress.Task task) {
      pool.submit(() -> {
        task.run(indicator);
        SwingUtilities.invokeLater(task::onSuccess);
      });
    }

    public boolean hasProgressIndicator() {
      return false;
    }

    public boolean hasModalProgressIndicator() {
      return false;
    }

    public void runProcess(Runnable process, com.intellij.openapi.progress.ProgressIndicator progress) {
      process.run();
    }

    public com.intellij.openapi.progress.ProgressIndicator getProgressIndicator() {
      return indicator;
    }

    public void checkCanceled() {
    }

    public void registerFunComponentProvider(com.intellij.openapi.progress.ProgressFunComponentProvider provider) {
    }

    public void removeFunComponentProvider(com.intellij.openapi.progress.ProgressFunComponentProvider provider) {
    }

    public JComponent getProvidedFunComponent(Project project, String processId) {
      return null;
    }

    public void setCancelButtonText(String cancelButtonText) {
    }

    public boolean runProcessWithProgressSynchronously(Runnable process, String progressTitle, boolean canBeCanceled, Project project) {
      process.run();
      return true;
    }

    public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process,
        String progressTitle, boolean canBeCanceled, Project project) throws E {
      return process.compute();
    }

    public void runProcessWithProgressAsynchronously(Project project, String progressTitle, Runnable process, Runnable successRunnable,
        Runnable canceledRunnable) {
      pool.submit(() -> {
        process.run();
        SwingUtilities.invokeLater(successRunnable);
      });
    }

    public void runProcessWithProgressAsynchronously(Project project, String progressTitle, Runnable process, Runnable successRunnable,
        Runnable canceledRunnable, com.intellij.openapi.progress.PerformInBackgroundOption option) {
      runProcessWithProgressAsynchronously(project, progressTitle, process, successRunnable, canceledRunnable);
    }
  }

  /** Opens the settings panel with the name asked for. */
  private final class StandInShowSettingsUtil extends ShowSettingsUtil {
    public void showSettingsDialog(Project project, ConfigurableGroup[] group) {
    }

    public void showSettingsDialog(Project project, String nameToSelect) {
      System.out.println("settings asked for: " + nameToSelect);
      for (Configurable configurable : configurables) {
        if (nameToSelect.equals(configurable.getDisplayName())) {
          openSettings(configurable);
        }
      }
    }

    /** Opens the registered settings page of the class asked for, a page of the panels or of their sub-pages. */
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
      System.out.println("settings asked for: " + configurableClass.getName());
      Configurable page = findPage(configurableClass::isInstance);
      if (page != null) {
        openSettings(page);
      }
    }

    public boolean editConfigurable(Project project, Configurable configurable) {
      return false;
    }

    public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
      return false;
    }

    public boolean showCodeStyleSettings(Project project, Class pageToSelect) {
      return false;
    }

    public boolean editConfigurable(Component parent, Configurable configurable) {
      return false;
    }

    public boolean editConfigurable(Component parent, Configurable configurable, Runnable advancedInitialization) {
      return false;
    }

    public boolean editConfigurable(Project project, String dimensionServiceKey, Configurable configurable) {
      return false;
    }

    public boolean editConfigurable(Component parent, String dimensionServiceKey, Configurable configurable) {
      return false;
    }

    public <T extends Configurable> T findProjectConfigurable(Project project, Class<T> confClass) {
      return null;
    }

    public <T extends Configurable> T findApplicationConfigurable(Class<T> confClass) {
      return null;
    }
  }

  private static List<Element> elements(Element root, String container, String tag) {
    List<Element> result = new ArrayList<>();
    NodeList containers = root.getElementsByTagName(container);
    for (int i = 0; i < containers.getLength(); i++) {
      result.addAll(children((Element) containers.item(i), tag));
    }
    return result;
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent == null ? null : parent.getChildNodes();
    for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element && tag.equals(((Element) nodes.item(i)).getTagName())) {
        result.add((Element) nodes.item(i));
      }
    }
    return result;
  }

  private static String text(Element parent, String tag) {
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }
}
