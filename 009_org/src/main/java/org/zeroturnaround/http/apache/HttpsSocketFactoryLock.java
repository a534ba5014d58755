/*
 * Builds an Apache SSLSocketFactory from a trust strategy, an optional key store and a hostname
 * verifier, enabling only those of TLSv1.2, TLSv1.1 and TLSv1 that the JVM accepts. Both
 * getFactory overloads are static synchronized, so factory construction is serialized on the
 * class.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Creates SSL socket factories under a lock, limited to the TLS protocols
 * supported in the current environment.
 */
public class HttpsSocketFactoryLock {

  private static String[] getCustomSslProtocols(SSLContext sslContex) {
    try {
      return filterSslProtocols(sslContex, "TLSv1.2", "TLSv1.1", "TLSv1");
    } catch (IOException e) {
      // A failure to create the probe socket surfaces as an unchecked IllegalStateException.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private static String[] filterSslProtocols(SSLContext sslContext, String... allProtocols) throws IOException {
    // This unconnected socket only probes which protocol names the context accepts, and it is
    // closed in the finally block.
    SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
    try {
      // The names are copied into an ArrayList because the list from Arrays.asList is fixed-size
      // and would reject it.remove().
      List<String> protocols = new ArrayList<String>(Arrays.asList(allProtocols));
      for (Iterator<String> it = protocols.iterator(); it.hasNext(); ) {
        final String protocol = it.next();
        try {
          // Each protocol is tried alone, and any the environment rejects is dropped. Example: if
          // TLSv1 and TLSv1.1 are disabled, the result is ["TLSv1.2"], with the order kept.
          socket.setEnabledProtocols(new String[]{protocol});
        } catch (Exception ignore) {
          // protocol is not supported in current environment
          it.remove();
        }
      }
      return protocols.toArray(new String[protocols.size()]);
    } finally {
      socket.close();
    }
  }

  public synchronized static SSLSocketFactory getFactory(
      TrustStrategy trustStrategy, X509HostnameVerifier hostnameVerifier)
      throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    return getFactory(trustStrategy, hostnameVerifier, null);
  }

  public synchronized static SSLSocketFactory getFactory(
      TrustStrategy trustStrategy,
      X509HostnameVerifier hostnameVerifier, KeyStore keyStore)
      throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    // The key store argument is passed along as trust material, and the two-argument overload
    // passes null for it.
    SSLContext sslContext = SSLContexts.custom()
        .loadTrustMaterial(keyStore, trustStrategy)
        .useTLS()
        .build();
    // filter SSL protocols after sslContext initialization
    String[] supportedProtocols = getCustomSslProtocols(sslContext);
    return new SSLSocketFactory(sslContext.getSocketFactory(), supportedProtocols, null, hostnameVerifier);
  }
}
