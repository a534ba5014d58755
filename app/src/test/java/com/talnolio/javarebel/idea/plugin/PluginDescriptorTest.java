package com.talnolio.javarebel.idea.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.facet.FacetType;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.ModuleComponent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableProvider;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.xdebugger.settings.XDebuggerSettings;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The IDE reads META-INF/plugin.xml and creates each class it names as the kind its element asks
 * for; a name that does not load, or a class of another kind, keeps the plug-in from loading.
 */
public class PluginDescriptorTest {

  @Test
  public void everyNamedClassLoadsAsTheKindItsElementAsksFor() throws Exception {
    Map<String, Class<?>> kinds = new LinkedHashMap<>();
    kinds.put("application-components", ApplicationComponent.class);
    kinds.put("project-components", ProjectComponent.class);
    kinds.put("module-components", ModuleComponent.class);
    kinds.put("applicationService", Object.class);
    kinds.put("projectService", Object.class);
    kinds.put("postStartupActivity", ProjectActivity.class);
    kinds.put("applicationConfigurable", ConfigurableProvider.class);
    kinds.put("facetType", FacetType.class);
    kinds.put("xdebugger.settings", XDebuggerSettings.class);
    kinds.put("toolWindow", ToolWindowFactory.class);
    kinds.put("executor", Executor.class);
    kinds.put("programRunner", ProgramRunner.class);
    kinds.put("action", AnAction.class);
    kinds.put("group", ActionGroup.class);

    Element plugin;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/plugin.xml")) {
      assertNotNull("META-INF/plugin.xml is on the class path", in);
      plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
    assertEquals("the id that the plug-in looks itself up by", "JRebelPlugin", plugin.getElementsByTagName("id").item(0).getTextContent());

    int named = 0;
    for (Map.Entry<String, Class<?>> kind : kinds.entrySet()) {
      NodeList elements = plugin.getElementsByTagName(kind.getKey());
      for (int i = 0; i < elements.getLength(); i++) {
        Element element = (Element) elements.item(i);
        NodeList implementations = element.getElementsByTagName("implementation-class");
        for (int j = 0; j < implementations.getLength(); j++) {
          named += check(kind.getValue(), implementations.item(j).getTextContent().trim());
        }
        for (String attribute : new String[] {"implementation", "factoryClass", "class", "provider", "serviceImplementation"}) {
          if (element.hasAttribute(attribute)) {
            named += check(kind.getValue(), element.getAttribute(attribute));
          }
        }
        if (element.hasAttribute("instance")) {
          named += check(Configurable.class, element.getAttribute("instance"));
        }
        if (element.hasAttribute("serviceInterface")) {
          named += check(Class.forName(element.getAttribute("serviceInterface")), element.getAttribute("serviceImplementation"));
        }
      }
    }
    assertTrue("the descriptor names the plug-in's classes", named > 20);
  }

  private static int check(Class<?> kind, String className) throws ClassNotFoundException {
    Class<?> named = Class.forName(className, false, PluginDescriptorTest.class.getClassLoader());
    assertTrue(className + " is a " + kind.getSimpleName(), kind.isAssignableFrom(named));
    return 1;
  }
}
