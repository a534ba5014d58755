/*
 * Reads the proxy login from an HttpConfigurable by reflection. The constructor resolves both
 * lookups once: a PROXY_LOGIN field and a public getProxyLogin() method. getProxyLogin then uses
 * whichever was found, logs and returns null if the reflective access fails.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededFor;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

@NeededFor(
	versions = {TestedIntelliJVersions.IJ_2016_1}
)
public class ProxyLoginApiCompatPatch {

	private static final Log log = Log.getInstance(ProxyLoginApiCompatPatch.class);

	private final HttpConfigurable httpConfigurable;
	private final Field oldApiField;
	private final Method newApiMethod;

	public ProxyLoginApiCompatPatch(@NotNull final HttpConfigurable httpConfigurable) {
		this.httpConfigurable = httpConfigurable;
		this.oldApiField = findOldApiField();
		this.newApiMethod = findNewApiMethod();
	}

	@Nullable
	public String getProxyLogin() {
		try {
			// When both the field and the method exist, the field wins.
			if (oldApiField != null) {
				return (String) oldApiField.get(httpConfigurable);
			} else {
				return (String) newApiMethod.invoke(httpConfigurable);
			}
		} catch (IllegalAccessException e) {
			// getDeclaredField also finds non-public fields, and reading one of those ends up here
			// and yields null.
			log.error("Unable to read the PROXY_LOGIN field: \"{}\".", e.getMessage());
		} catch (InvocationTargetException e) {
			log.error("Unable to invoke the getProxyLogin() method: \"{}\".", e.getMessage());
		}
		log.error("Defaulting to returning null.");
		return null;
	}

	@Nullable
	private Field findOldApiField() {
		try {
			// Only fields declared on HttpConfigurable itself are searched, not its superclasses.
			return HttpConfigurable.class.getDeclaredField("PROXY_LOGIN");
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	@Nullable
	private Method findNewApiMethod() {
		try {
			// getMethod searches public methods, inherited ones included.
			return HttpConfigurable.class.getMethod("getProxyLogin");
		} catch(NoSuchMethodException e) {
			return null;
		}
	}

}
