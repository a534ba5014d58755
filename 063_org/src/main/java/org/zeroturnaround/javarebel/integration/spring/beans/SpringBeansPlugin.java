package org.zeroturnaround.javarebel.integration.spring.beans;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.BeanDefinitionReaderUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultBeanDefinitionDocumentReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.DefaultListableBeanFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.PropertyOrFieldReferenceCBP;
import org.zeroturnaround.javarebel.integration.spring.beans.cbp.XmlBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.spring.beans.PropertyResourceConfigurerCBP;

/**
 * Reloads Spring bean definitions and reconfigures singletons whose classes or definitions
 * changed, by patching the bean factory, property configurers and SpEL property references.
 */
public class SpringBeansPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultListableBeanFactory", new DefaultListableBeanFactoryCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.config.PropertyResourceConfigurer", new PropertyResourceConfigurerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.expression.spel.ast.PropertyOrFieldReference", new PropertyOrFieldReferenceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.XmlBeanDefinitionReader", new XmlBeanDefinitionReaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader", new DefaultBeanDefinitionDocumentReaderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.BeanDefinitionReaderUtils", new BeanDefinitionReaderUtilsCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.beans.factory.support.DefaultListableBeanFactory") != null;
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring Framework plugin";
  }

  public String getDescription() {
    return "<li>Reloads changed Spring bean definitions (XML, annotations and property files) and reconfigures the singletons of changed classes.</li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
