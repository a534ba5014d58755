package com.talnolio.javarebel;

/** Selector entry points implemented by generated selector classes. */
public interface RebelSelectors {
    public void __rebel_clinit();
    /**
     * The static selector takes no receiver; the other two take one as proxyObject.
     */
    public Object __jr_selector__(int stop, Object proxyObject, Object[] params);
    public Object __jr_package_selector__(int stop, Object proxyObject, Object[] params);
    public Object __jr_static_selector__(int stop, Object[] params);
}
