/*
 * Hooks JRebel into AspectJ load-time weaving by registering bytecode processors for two AspectJ
 * weaver classes, keyed to this plugin's own class loader. preinit first asks that loader, through
 * findLoadedClass, whether the AspectJ load-time Agent class is already loaded. If it is, preinit
 * prints a banner asking for the agent order to be changed and registers nothing.
 * checkDependencies enables the plugin only when the weaver's ClassPreProcessorAgentAdapter
 * resource can be found.
 */
package com.talnolio.javarebel.aspectj;

import com.talnolio.javarebel.aspectj.cbp.AjCBP;
import com.talnolio.javarebel.aspectj.cbp.Java15AnnotationFinderCBP;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

public class AspectJPlugin implements Plugin {

	public void preinit() {
		ClassLoader cl = AspectJPlugin.class.getClassLoader();
		
		// findLoadedClass only reports an Agent class that is already loaded and does not load it;
		// null also comes back when the reflective call fails.
		if (findLoadedClass(cl, "org.aspectj.weaver.loadtime.Agent") != null) {
			Logger log = LoggerFactory.getInstance();
			log.echo("");
			log.echo("#################################################################");
			log.echo("!!! Move jrebel agent before AspectJ agent in jvm arguments.");
			log.echo("#################################################################");
			log.echo("");
			return;
		}
		
		IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.weaver.loadtime.Aj", new AjCBP());
		IntegrationFactory.getInstance().addIntegrationProcessor(cl, "org.aspectj.weaver.reflect.Java15AnnotationFinder", new Java15AnnotationFinderCBP());
	}

	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// Only attempt to load if aspectjweaver is available
		if (crs.getClassResource("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter") != null) {
			return true;
		}
		return false;
	}

	private static Class<?> findLoadedClass(ClassLoader cl, String name) {
		try {
			// findLoadedClass is protected on ClassLoader, so it is reached reflectively; any
			// exception is logged and treated as not loaded.
			Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
			m.setAccessible(true);
			return (Class<?>)m.invoke(cl, name);
		} catch (Exception e) {
			LoggerFactory.getInstance().error(e);
		}
		return null;
	}

	public String getId() {
		return "aspectj_plugin";
	}

	public String getName() {
		return "AspectJ Plugin";
	}

	public String getDescription() {
		return "Enables the load-time-weaving of AspectJ aspects." +
			   " Can alter class loading/initialization order during startup.";
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}

	public String getSupportedVersions() {
		return "1.5+";
	}

	public String getTestedVersions() {
		return "1.5.3, 1.6.8";
	}
}
