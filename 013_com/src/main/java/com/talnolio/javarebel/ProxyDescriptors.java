/*
 * Holds four JVM method descriptors built when the interface is initialized. Their return part
 * comes from class com.talnolio.javarebel.cy, which ProxyDescriptorHelper loads and caches in
 * methodInvocationClass so that later constants reuse the same class.
 */
package com.talnolio.javarebel;

public interface ProxyDescriptors {
  /**
   * Parameters are an Object array and three Strings; the class descriptor is wrapped in L and ;
   * to form an object return type.
   */
  String PROXY_DESC = "([Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L"
                      + TypeDescriptor.getDescriptor(ProxyDescriptorHelper.methodInvocationClass == null
                                                      ? (ProxyDescriptorHelper.methodInvocationClass = ProxyDescriptorHelper.loadClass("com.talnolio.javarebel.cy"))
                                                      : ProxyDescriptorHelper.methodInvocationClass)
                      + ";";

  /**
   * Same as PROXY_DESC, with a leading Object parameter before the array.
   */
  String PROXY_INSTANCE_DESC = "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L"
                               + TypeDescriptor.getDescriptor(ProxyDescriptorHelper.methodInvocationClass == null
                                                               ? (ProxyDescriptorHelper.methodInvocationClass = ProxyDescriptorHelper.loadClass("com.talnolio.javarebel.cy"))
                                                               : ProxyDescriptorHelper.methodInvocationClass)
                               + ";";

  /**
   * Like PROXY_INSTANCE_DESC, with a fourth String parameter.
   */
  String PROXY_INSTANCE_NAMED_DESC = "(Ljava/lang/Object;[Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)L"
                                     + TypeDescriptor.getDescriptor(ProxyDescriptorHelper.methodInvocationClass == null
                                                                     ? (ProxyDescriptorHelper.methodInvocationClass = ProxyDescriptorHelper.loadClass("com.talnolio.javarebel.cy"))
                                                                     : ProxyDescriptorHelper.methodInvocationClass)
                                     + ";";

  /**
   * Same parameters as PROXY_DESC, but the class descriptor is appended without the L and ;
   * wrapping.
   */
  String PROXY_ARG_TYPE_DESC = "([Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)"
                               + TypeDescriptor.getDescriptor(ProxyDescriptorHelper.methodInvocationClass == null
                                                                 ? (ProxyDescriptorHelper.methodInvocationClass = ProxyDescriptorHelper.loadClass("com.talnolio.javarebel.cy"))
                                                                 : ProxyDescriptorHelper.methodInvocationClass);
}
