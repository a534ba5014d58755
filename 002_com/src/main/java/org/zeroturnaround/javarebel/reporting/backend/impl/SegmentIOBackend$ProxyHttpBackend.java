/*
 * Variant of the HTTP backend whose client sends requests through a proxy selector built from
 * ProxyManager's settings, with everything else inherited.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.HttpClientFactory;
import com.talnolio.javarebel.ProxyManager;
import com.talnolio.javarebel.ProxySelector2;
import com.talnolio.javarebel.UriConnectionFactory;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

class SegmentIOBackend$ProxyHttpBackend extends SegmentIOBackend$HttpBackend {
        
        private final UriConnectionFactory proxyProvider;
        
        SegmentIOBackend$ProxyHttpBackend(String apiToken) {
            super(apiToken);
            // The proxy is resolved once here, so later changes to ProxyManager's settings do not
            // affect an existing instance.
            this.proxyProvider = new ProxySelector2(ProxyManager.getMixpanelProxy());
        }
        
        @Override
        protected CloseableHttpClient createHttpClient() {
            return HttpClientFactory.createClient(3000, proxyProvider).build();
        }
        
    }
