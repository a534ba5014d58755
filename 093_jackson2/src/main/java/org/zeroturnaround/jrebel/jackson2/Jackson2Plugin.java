/*
 * Registers bytecode processors with the JRebel integration for Jackson databind's serializer and
 * deserializer caches, ObjectMapper and ClassUtil, and for the Afterburner module's generator
 * classes. Each processor is bound to a fully qualified Jackson class name and receives the
 * plugin's own class loader. checkDependencies reports the plugin usable only when the
 * ObjectMapper class resource can be found. The other methods return fixed metadata.
 */
package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.CreatorOptimizerCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.DeserializerModifierCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.MyClassLoaderCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.PropertyAccessorCollectorCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.PropertyMutatorCollectorCBP;
import org.zeroturnaround.jrebel.jackson2.afterburner.cbp.SerializerModifierCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ClassUtilCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ObjectMapperCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ReadOnlyClassToSerializerMap2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.SerializerCache2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.StdDeserializerProviderCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.UnwrappingBeanPropertyWriterCBP;

public class Jackson2Plugin implements Plugin {

  /**
   * The same text is written literally into the logger that CreatorOptimizerCBP injects, so the
   * two must be changed together.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "Jackson2";

  public void preinit() {
    ClassLoader cl = this.getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Serializer-side cache classes; per the description, only these caches get cleared for
    // changed classes.
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.impl.ReadOnlyClassToSerializerMap", new ReadOnlyClassToSerializerMap2CBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.SerializerCache", new SerializerCache2CBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ObjectMapper", new ObjectMapperCBP(true));

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.deser.DeserializerCache", new StdDeserializerProviderCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanPropertyWriter", new UnwrappingBeanPropertyWriterCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.util.ClassUtil", new ClassUtilCBP());

    // The Afterburner processors are registered whatever the Jackson version; each checks the
    // version itself, and DeserializerModifierCBP does nothing on 2.6 or newer.
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.ser.PropertyAccessorCollector", new PropertyAccessorCollectorCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.PropertyMutatorCollector", new PropertyMutatorCollectorCBP());

    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.CreatorOptimizer", new CreatorOptimizerCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.ser.SerializerModifier", new SerializerModifierCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.deser.DeserializerModifier", new DeserializerModifierCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.module.afterburner.util.MyClassLoader", new MyClassLoaderCBP());
  }

  /**
   * The class loader argument is ignored; only a non-null class resource for ObjectMapper counts.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("com.fasterxml.jackson.databind.ObjectMapper") != null;
  }

  public String getId() {
    return "jackson2_plugin";
  }

  public String getName() {
    return "Jackson 2.x plugin";
  }

  /**
   * The returned text is an HTML list fragment, one list item per feature or limitation.
   */
  public String getDescription() {
    return "<li>Makes Jackson pick up changes (including changed annotations) to classes that it serializes to JSON or deserializes from JSON. Does this by clearing JSON (de)serializer caches for changed classes.</li>" +
           "<li><em>Limitations: </em>Only serializer caches are updated. Doesn’t update de-serializer caches.</li>";
  }

  /**
   * Author and website are left unset and returned as null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "2.0.0+";
  }

  public String getTestedVersions() {
    return "2.0.6, 2.3.2";
  }
}
