/*
 * Flags a class as a proxy only when its name starts with Proxy and its loader's runtime class is
 * exactly the named ProxyClassLoader; it excludes nothing.
 */
package com.talnolio.javarebel;

class ProxyClassFilter implements ClassFilter2 {

	final JRebelPlugin plugin;

	ProxyClassFilter(JRebelPlugin jRebelPlugin) {
		this.plugin = jRebelPlugin;
	}

	@Override
	public boolean isProxyClass(ClassLoader loader, String classname) {
		return classname.startsWith("Proxy") && loader != null && "org.apache.aries.proxy.impl.interfaces.ProxyClassLoader".equals(loader.getClass().getName());
	}

	@Override
	public boolean isExcluded(ClassLoader loader, String classname) {
		return false;
	}


}
