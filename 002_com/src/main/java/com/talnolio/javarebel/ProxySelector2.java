/*
 * Chooses between a direct connection, IDE-supplied proxy settings and system proxy settings for
 * outgoing connections, and remembers the choice. The first connect call picks a type, caches it
 * in chosenType for the life of the object, and saves it to preferences when it differs from the
 * stored one. After that, connect and requestCredentials go straight to that type's factory.
 * Selection collects every type whose factory yields a proxy host for the URI, starting with the
 * stored preference, then validates them in order and falls back to no proxy when none passes.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.http.ProxyType;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class ProxySelector2 implements UriConnectionFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ProxySelector2.class);

  /**
   * Filled once in the constructor with one factory per proxy type, and never changed afterwards.
   */
  private final EnumMap<ProxyType, UriConnectionFactory> proxiesByType = new EnumMap<>(ProxyType.class);

  private final int validatorTimeout;
  /**
   * Null until the first connect call. requestCredentials looks up its factory by this value, so
   * it depends on connect having run first.
   */
  private final AtomicReference<ProxyType> chosenType = new AtomicReference<>(null);
  private final ProxyTarget source;

  public ProxySelector2(ProxyManager proxyHolder) {
    // Passes 5000 as the timeout for each ProxyAuthValidator this object creates.
    this(5000, proxyHolder);
  }

  private ProxySelector2(int validatorTimeout, ProxyManager proxyHolder) {
    // A missing holder is rejected here because the IDE selector and the settings store both come
    // from it.
    if (proxyHolder == null) {
      throw new IllegalArgumentException("Proxy holder is missing.");
    }
    proxiesByType.put(ProxyType.NO_PROXY, new NoProxyProvider());
    proxiesByType.put(ProxyType.IDE_PROXY, proxyHolder.getProxySelector());
    proxiesByType.put(ProxyType.SYSTEM_PROXY, new SystemProxyProvider());
    source = proxyHolder.createSettingsStore();
    this.validatorTimeout = validatorTimeout;
  }

  @Override
  public HttpHost connect(URI uri) {
    LOG.debug("getProxyFor {}", uri);
    return proxiesByType.get(selectProxyType(uri)).connect(uri);
  }

  @Override
  public PasswordAuthentication requestCredentials(HttpHost proxy) {
    LOG.debug("getAuthenticationFor {}:{}", proxy);
    ProxyType chosenType = this.chosenType.get();
    return proxiesByType.get(chosenType).requestCredentials(proxy);
  }

  /**
   * The read and the later set are separate steps, so two threads can both reach selectValidProxy.
   * That method is synchronized, so they run one after the other and the last result stored wins.
   */
  private ProxyType selectProxyType(URI uri) {
    ProxyType chosenProxyType = chosenType.get();
    if (chosenProxyType != null) {
      return chosenProxyType;
    }

    chosenProxyType = selectValidProxy(uri);
    chosenType.set(chosenProxyType);

    return chosenProxyType;
  }

  private synchronized ProxyType selectValidProxy(URI uri) {
    LOG.debug("selectValidProxy {}", uri);
    ProxyType preferredType = loadPreferredType();
    ProxyType bestOne = chooseProxy(preferredType, uri);
    // Preferences are written only when the choice changes. For example, a stored SYSTEM_PROXY and
    // a chosen NO_PROXY saves NO_PROXY, and with nothing stored the choice is always saved.
    if (preferredType != bestOne) {
      LOG.debug("Save preferred Proxy type {}", bestOne);
      savePreferredType(bestOne);
    }
    return bestOne;
  }

  private ProxyType chooseProxy(ProxyType preferredType, URI uri) {
    // Removes the stored password-existence flag before validating. savePasswordExistence writes
    // it again only when a proxy candidate passes.
    clearPreferredType();
    Map<ProxyType, UriConnectionFactory> candidates = collectCandidates(preferredType, uri);
    LOG.debug("selectProvider {}", candidates);

    // With no candidates, or only the no-proxy one, there is nothing to validate.
    if (candidates.isEmpty() || Collections.singleton(ProxyType.NO_PROXY).equals(candidates.keySet())) {
      LOG.debug("No proxy settings found, use {} without validation", candidates);
      return ProxyType.NO_PROXY;
    }

    return pickValidated(candidates, uri);
  }

  private Map<ProxyType, UriConnectionFactory> collectCandidates(ProxyType preferredType, URI uri) {
    Map<ProxyType, UriConnectionFactory> result = new LinkedHashMap<>();
    // The stored type is inserted first, and LinkedHashMap keeps that position when the loop puts
    // the same key again, so it is validated first. NO_PROXY is kept as preferred without asking
    // for a host.
    if (preferredType != null) {
      UriConnectionFactory proxyProvider = proxiesByType.get(preferredType);
      if (preferredType == ProxyType.NO_PROXY || proxyProvider.connect(uri) != null) {
        LOG.debug("Preferred proxy type is {}, settings are: {}", preferredType, proxyProvider);
        result.put(preferredType, proxyProvider);
      }
    }
    // Every other type is added only if its factory returns a host for this URI. For example, with
    // SYSTEM_PROXY preferred and both proxies set, the order is SYSTEM_PROXY and then IDE_PROXY.
    for (ProxyType type : EnumSet.complementOf(EnumSet.of(ProxyType.NO_PROXY))) {
      UriConnectionFactory proxyProvider = proxiesByType.get(type);
      if (proxyProvider.connect(uri) != null) {
        LOG.debug("New proxy settings found for type {}, settings are: {}", type, proxyProvider);
        result.put(type, proxyProvider);
      }
    }
    return result;
  }

  private ProxyType pickValidated(Map<ProxyType, UriConnectionFactory> candidates, URI uri) {
    ProxyAuthValidator validator = createValidator(uri);
    Set<HttpHost> invalidSettings = new HashSet<>();
    for (Map.Entry<ProxyType, UriConnectionFactory> entry : candidates.entrySet()) {
      UriConnectionFactory connectionFactory = entry.getValue();
      HttpHost httpHost = connectionFactory.connect(uri);
      // A host that already failed is skipped, so identical IDE and system settings are validated
      // only once.
      if (invalidSettings.contains(httpHost)) {
        continue;
      }
      boolean valid = validator.validate(connectionFactory);
      if (valid) {
        LOG.debug("Using Proxy type {}", entry.getKey());
        // Credentials information is saved only for the winning candidate, before its type is
        // returned.
        savePasswordExistence(entry.getValue(), uri);
        return entry.getKey();
      } else {
        invalidSettings.add(httpHost);
      }
    }
    // Reached when every candidate failed validation or was skipped.
    LOG.debug("Using fallback Proxy type (NO_PROXY)");
    return ProxyType.NO_PROXY;
  }

  /**
   * Protected so a subclass can supply a different validator.
   */
  protected ProxyAuthValidator createValidator(URI uri) {
    return new ProxyAuthValidator(uri, validatorTimeout);
  }

  private void savePreferredType(ProxyType preferredType) {
    Preferences preferences = preferences();
    preferences.put(source.getPropertyKey(), preferredType.name());
  }

  private void clearPreferredType() {
    Preferences preferences = preferences();
    preferences.remove(source.getPasswordKey());
  }

  private void savePasswordExistence(UriConnectionFactory value, URI uri) {
    HttpHost connect = value.connect(uri);
    if (connect != null) {
      // The flag is true when the preferences credential store returns credentials for this proxy
      // host.
      boolean passwordRequestPossible = new PreferencesCredentialStore().requestCredentials(connect) != null;
      LOG.debug("Saving password existence for: {}, host: {}, auth: {}", source, connect, passwordRequestPossible);
      preferences().putBoolean(source.getPasswordKey(), passwordRequestPossible);
    }
  }

  /**
   * The type is read under the settings store's property key, the same key that savePreferredType
   * writes.
   */
  private ProxyType loadPreferredType() {
    Preferences preferences = preferences();
    String name = preferences.get(source.getPropertyKey());
    return ProxyType.getProxyType(name);
  }

  private Preferences preferences() {
    return PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir());
  }

  @Override
  public String toString() {
    return "ProxySelector{" +
      "validatorTimeout=" + validatorTimeout +
      ", theChosenOne=" + chosenType +
      ", source=" + source +
      '}';
  }
}
