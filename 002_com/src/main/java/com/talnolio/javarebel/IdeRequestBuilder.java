/*
 * Builds the POST request for one IDE notification. Form parameters carry the notification fields
 * and the Java version, plus a stack trace when the rebel.ide.notif.addCallStackTrace system
 * property is true. Every request also gets identification headers: version, installation guid, a
 * random per-JVM session UUID, the log file path and the -Drebel. VM arguments as a JSON array.
 * The header map is cached once all its values are non-empty; until then it is rebuilt for each
 * request.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import com.talnolio.jrebel.bundled.org.json.JSONArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;

class IdeRequestBuilder {
  /**
   * Generated once when the class is initialized, so every request from this loaded class shares
   * one session id.
   */
  private static final UUID sessionId = UUID.randomUUID();
  /**
   * Volatile so the unlocked read in getHeaders sees a map published by cacheHeadersIfValid.
   */
  private static volatile Map<String, String> cachedHeaders;
  
  static com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpRequest buildRequest(String uri, String title, String message, IDENotificationLevel level, final IDENotificationType type) {

    com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.support.ClassicRequestBuilder httpPost =
      com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.support.ClassicRequestBuilder.post().setUri(uri);

    httpPost.addParameter(NotificationFieldNames.titleKey, title);
    httpPost.addParameter(NotificationFieldNames.messageKey, message);
    httpPost.addParameter(NotificationFieldNames.levelKey, level.name);
    httpPost.addParameter(NotificationFieldNames.typeKey, type.name);
    httpPost.addParameter(NotificationFieldNames.subtypeKey, type.subtype);
    httpPost.addParameter(NotificationFieldNames.techstackKey, "Java " + System.getProperty("java.version"));
    // Boolean.getBoolean reads a system property and is true only for the text true, in any letter
    // case.
    if (Boolean.getBoolean("rebel.ide.notif.addCallStackTrace")) {
      // Never thrown; its printed trace records the call path that built this request.
      Throwable e = new Throwable("tracingIDENotification");
      StringWriter writer = new StringWriter();
      e.printStackTrace(new PrintWriter(writer));
      httpPost.addParameter(NotificationFieldNames.stacktraceKey, writer.toString());
    }

    for (Map.Entry<String, String> header : getHeaders().entrySet()) {
      httpPost.addHeader(header.getKey(), header.getValue());
    }

    return httpPost.build();
  }
  
  /**
   * A map with any null or empty value is not cached, so the next request tries again; for
   * example, the log-file header is empty when no log file exists. Holding the lock while checking
   * for null keeps only the first valid map.
   */
  private static synchronized void cacheHeadersIfValid(Map<String, String> headers) {
    boolean isValid = true;
    for (String value : headers.values()) {
      isValid = isValid && value != null && !value.isEmpty();
    }
    
    if (cachedHeaders == null && isValid) {
      cachedHeaders = headers;
    }
  }
  
  private static String launchArgumentsJson() {
    List<String> jrArgs = new ArrayList<>();
    for (String arg : MiscUtil.getVmArguments()) {
      // Keeps only VM arguments that start with -Drebel., such as -Drebel.x=1, and drops every
      // other option.
      if(arg.startsWith("-Drebel.")) jrArgs.add(arg);
    }
    
    // An empty list gives [], so this header value is never empty.
    return new JSONArray(jrArgs).toString();
  }
  
  private static Map<String, String> getHeaders() {
    // Fast path without locking; threads that race may each build a map, but cacheHeadersIfValid
    // stores only the first valid one.
    if (cachedHeaders != null) {
      return cachedHeaders;
    }
    
    Map<String, String> headers = createHeaders();
    cacheHeadersIfValid(headers);
    return headers;
  }
  
  private static Map<String, String> createHeaders() {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("x-rebel-version", PluginConfig.getSpecificationVersion());
    headers.put("x-rebel-guid", InstallationGuid.getGuid());
    headers.put("x-rebel-uuid", sessionId.toString());
    headers.put("x-rebel-logfile", Logger2.getLogFile() != null ? Logger2.getLogFile().getAbsolutePath() : "");
    headers.put("x-rebel-launch-arguments", launchArgumentsJson());
    // Unmodifiable, so the cached map can be shared across threads, and LinkedHashMap keeps the
    // header order fixed.
    return Collections.unmodifiableMap(headers);
  }
}
