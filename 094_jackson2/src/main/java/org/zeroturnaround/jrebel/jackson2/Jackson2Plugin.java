/*
 * Registers bytecode processors for four Jackson 2 databind classes and reports fixed plugin
 * metadata. preinit registers each processor under a class name, passing this plugin's class
 * loader, and checkDependencies decides whether the plugin applies by looking up ObjectMapper as a
 * class resource. The remaining methods return constant identification strings.
 */
package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jackson2.cbp.ObjectMapperCBP;
import org.zeroturnaround.jrebel.jackson2.cbp.ReadOnlyClassToSerializerMap2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.SerializerCache2CBP;
import org.zeroturnaround.jrebel.jackson2.cbp.StdDeserializerProviderCBP;

public class Jackson2Plugin implements Plugin {

    public void preinit() {
        ClassLoader cl = getClass().getClassLoader();
        Integration integration = IntegrationFactory.getInstance();
        // The target is given as a plain fully qualified string, so it must exactly match
        // Jackson's class name. Each registration gets its own new processor instance.
        integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.impl.ReadOnlyClassToSerializerMap", new ReadOnlyClassToSerializerMap2CBP());
        integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ser.SerializerCache", new SerializerCache2CBP());
        integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.ObjectMapper", new ObjectMapperCBP());
        integration.addIntegrationProcessor(cl, "com.fasterxml.jackson.databind.deser.DeserializerCache", new StdDeserializerProviderCBP());
    }

    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        // A resource lookup returning null means ObjectMapper is not visible. That single class
        // stands in for all four targets.
        return crs.getClassResource("com.fasterxml.jackson.databind.ObjectMapper") != null;
    }

    public String getId() {
        return "jackson2_plugin";
    }

    public String getName() {
        return "Jackson 2.x plugin";
    }

    public String getDescription() {
        // Two HTML list items are concatenated into one string.
        return "<li>Makes Jackson pick up changes (including changed annotations) to classes that it serializes to JSON or deserializes from JSON. Does this by clearing JSON (de)serializer caches for changed classes.</li>" +
                "<li><em>Limitations: </em>Only serializer caches are updated. Doesn’t update de-serializer caches.</li>";
    }

    public String getAuthor() {
        // Author and website are left null.
        return null;
    }

    public String getWebsite() {
        return null;
    }

    public String getSupportedVersions() {
        // Free text that this class only returns and never parses.
        return "2.0.0+";
    }

    public String getTestedVersions() {
        return "2.0.6, 2.3.2";
    }

}
