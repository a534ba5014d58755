/*
 * Chooses proxy settings for a URL; DefaultProxySelector returns null when none apply.
 */
package com.talnolio.javarebel;

import java.net.URL;

public interface ProxySelector2 {

  ProxyConfig select(URL u);

}
