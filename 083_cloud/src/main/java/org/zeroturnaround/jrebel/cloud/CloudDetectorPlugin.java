/*
 * Registers a callback that runs after the application's main method is called, but only when the
 * configuration enables the plugin under its id. That callback starts a thread which logs a start
 * message and runs the cloud detector instance, so detection never runs in the constructor.
 */
package org.zeroturnaround.jrebel.cloud;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.cloud.CloudDetectorFactory;

public class CloudDetectorPlugin implements Plugin{

	public static final String PRODUCT_PREFIX = "CloudDetect";

	public CloudDetectorPlugin() {
		// Bail out when the plugin is disabled
		if (!ConfigurationFactory.getInstance().isPluginEnabled(getId())) {
			return;
		}

		IntegrationFactory.getInstance().addAfterMainCallback(new AfterMainCallback() {
			public void afterMainCalled() {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						LoggerFactory.getLogger(CloudDetectorPlugin.PRODUCT_PREFIX).info("Starting cloud detection");

						CloudDetectorFactory.getInstance().run();
					}
				};
				Thread t = new Thread(r, "rebel-cloud-detector");
				// As a daemon, the detector thread does not keep the JVM alive once the
				// application's own threads finish.
				t.setDaemon(true);
				t.start();
			}
		});
	}

	public void preinit() {
	}

	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		return false;
	}

	/**
	 * The constructor looks up the enabled flag with this id.
	 */
	public final String getId() {
		return "cloud_detector_plugin";
	}

	public String getName() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}
}
