package com.talnolio.jrebel.remoting;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One remote server that modules synchronize to: its URL and name, whether sync to it is on, and
 * the credentials the remoting client sends.
 */
public class RemoteServerConfiguration {

  private static final String KEY_URL = "url";
  private static final String KEY_NAME = "name";
  private static final String KEY_SYNC_ENABLED = "syncEnabled";
  private static final String KEY_DELETE_FILES = "deleteFilesOnServer";
  private static final String KEY_USE_SERVER_AUTH = "useServerAuthentication";
  private static final String KEY_SERVER_AUTH_PASSWORD = "serverAuthenticationPassword";
  private static final String KEY_USE_BASIC_AUTH = "useHttpBasicAuthentication";
  private static final String KEY_BASIC_AUTH_USER = "httpBasicAuthenticationUser";
  private static final String KEY_BASIC_AUTH_PASSWORD = "httpBasicAuthenticationPassword";

  private URI url;
  private String name;
  private boolean syncEnabled;
  private boolean deleteFilesOnServer;
  private boolean useServerAuthentication;
  private String serverAuthenticationPassword;
  private boolean useHttpBasicAuthentication;
  private String httpBasicAuthenticationUser;
  private String httpBasicAuthenticationPassword;

  /**
   * The URL of a remote server, or null when the text is not an absolute http(s) URL with a host.
   */
  @Nullable
  public static URI parseUrl(@Nullable String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    try {
      URI uri = new URI(text.trim());
      String scheme = uri.getScheme();
      if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
        return null;
      }
      return uri;
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /** Reads a server written by {@link #toStorageString()}. */
  @NotNull
  public static RemoteServerConfiguration fromStorageString(@NotNull String text) {
    Properties props = new Properties();
    try {
      props.load(new StringReader(text));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    RemoteServerConfiguration server = new RemoteServerConfiguration();
    server.url = parseUrl(props.getProperty(KEY_URL));
    server.name = props.getProperty(KEY_NAME);
    server.syncEnabled = Boolean.parseBoolean(props.getProperty(KEY_SYNC_ENABLED));
    server.deleteFilesOnServer = Boolean.parseBoolean(props.getProperty(KEY_DELETE_FILES));
    server.useServerAuthentication = Boolean.parseBoolean(props.getProperty(KEY_USE_SERVER_AUTH));
    server.serverAuthenticationPassword = props.getProperty(KEY_SERVER_AUTH_PASSWORD);
    server.useHttpBasicAuthentication = Boolean.parseBoolean(props.getProperty(KEY_USE_BASIC_AUTH));
    server.httpBasicAuthenticationUser = props.getProperty(KEY_BASIC_AUTH_USER);
    server.httpBasicAuthenticationPassword = props.getProperty(KEY_BASIC_AUTH_PASSWORD);
    return server;
  }

  @NotNull
  public String toStorageString() {
    Properties props = new Properties();
    put(props, KEY_URL, url == null ? null : url.toString());
    put(props, KEY_NAME, name);
    put(props, KEY_SYNC_ENABLED, String.valueOf(syncEnabled));
    put(props, KEY_DELETE_FILES, String.valueOf(deleteFilesOnServer));
    put(props, KEY_USE_SERVER_AUTH, String.valueOf(useServerAuthentication));
    put(props, KEY_SERVER_AUTH_PASSWORD, serverAuthenticationPassword);
    put(props, KEY_USE_BASIC_AUTH, String.valueOf(useHttpBasicAuthentication));
    put(props, KEY_BASIC_AUTH_USER, httpBasicAuthenticationUser);
    put(props, KEY_BASIC_AUTH_PASSWORD, httpBasicAuthenticationPassword);
    StringWriter out = new StringWriter();
    try {
      props.store(out, null);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toString();
  }

  private static void put(Properties props, String key, String value) {
    if (value != null) {
      props.setProperty(key, value);
    }
  }

  public URI getUrl() {
    return url;
  }

  public void setUrl(URI url) {
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The name, or the URL for a server without one. */
  public String getNameOrUrl() {
    if (name != null && !name.trim().isEmpty()) {
      return name;
    }
    return url == null ? "" : url.toString();
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public boolean isDeleteFilesOnServer() {
    return deleteFilesOnServer;
  }

  public void setDeleteFilesOnServer(boolean deleteFilesOnServer) {
    this.deleteFilesOnServer = deleteFilesOnServer;
  }

  public boolean isUseServerAuthentication() {
    return useServerAuthentication;
  }

  public void setUseServerAuthentication(boolean useServerAuthentication) {
    this.useServerAuthentication = useServerAuthentication;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }

  public void setServerAuthenticationPassword(String serverAuthenticationPassword) {
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public boolean isUseHttpBasicAuthentication() {
    return useHttpBasicAuthentication;
  }

  public void setUseHttpBasicAuthentication(boolean useHttpBasicAuthentication) {
    this.useHttpBasicAuthentication = useHttpBasicAuthentication;
  }

  public String getHttpBasicAuthenticationUser() {
    return httpBasicAuthenticationUser;
  }

  public void setHttpBasicAuthenticationUser(String httpBasicAuthenticationUser) {
    this.httpBasicAuthenticationUser = httpBasicAuthenticationUser;
  }

  public String getHttpBasicAuthenticationPassword() {
    return httpBasicAuthenticationPassword;
  }

  public void setHttpBasicAuthenticationPassword(String httpBasicAuthenticationPassword) {
    this.httpBasicAuthenticationPassword = httpBasicAuthenticationPassword;
  }

  @Override
  public String toString() {
    return "RemoteServerConfiguration [name=" + name + ", url=" + url + ", syncEnabled=" + syncEnabled + "]";
  }
}
