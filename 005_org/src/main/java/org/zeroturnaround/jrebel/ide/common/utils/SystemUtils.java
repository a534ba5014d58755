/*
 * Gathers system-level helpers: a line separator with a fallback, opening a URI in the desktop
 * browser, a numbered dump of the caller's stack, a check for an outward-facing network address,
 * and turning arbitrary text into a name usable both as a file name and in a URL. The browse
 * methods chain, with the String form parsing into a URI and the silent form discarding every
 * failure.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * An utility class for basic operation on system level which are not part of the JDK API.
 * 
 */
public final class SystemUtils {

  private SystemUtils() {}
  
  private final static String systemLineSeparator = System.getProperty("line.separator");
  
  public static String lineSeparator() {
    // Falls back to CRLF only when the line.separator property is unset.
    return systemLineSeparator == null ? "\r\n" : systemLineSeparator;
  }
  
  public static void silentBrowseLink(String url) {
    try {
      // Any failure, including a malformed URI or a platform without desktop browsing support, is
      // swallowed.
      SystemUtils.browseLink(url);
    } catch (Exception ex) {
      // ignore
    }
  }

  /**
   * Calls Desktop.getDesktop().browse(url)
   * @param url
   * @throws IOException
   */
  public static void browseLink(String url) throws IOException {
    try {
      URI uri = new URI(url);
      browseLink(uri);
    } catch (URISyntaxException ex) {
      // Parse errors become IOException carrying the rejected text, so callers handle one checked
      // exception.
      throw new IOException("Wrong URI format [" + url + ']', ex);
    }
  }

  public static void browseLink(URI uri) throws IOException {
    Desktop.getDesktop().browse(uri);
  }

  /**
   * Returns the stack frames of the caller, one numbered line per frame, separated by '\n'.
   * The frames of Thread.getStackTrace and of this method are skipped.
   */
  public static String getCallStack(String message) {
    StackTraceElement[] stacktraces = Thread.currentThread().getStackTrace();
    StringBuilder buffer = new StringBuilder();
    if (stacktraces != null && stacktraces.length > 2) {
      for (int i = 2; i < stacktraces.length; i++) {
        // Numbering starts at 1 for the immediate caller; with fewer than three frames the result
        // is an empty string.
        buffer.append(i - 1).append(':').append(stacktraces[i].toString()).append('\n');
      }
    }
    return buffer.toString();
  }
  
  public static boolean isNetworkAvailable() {
    try {
      Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
      while (netInterfaces.hasMoreElements()) {
        Enumeration<InetAddress> interfaceAddress = netInterfaces.nextElement().getInetAddresses();
        while (interfaceAddress.hasMoreElements()) {
          InetAddress address = interfaceAddress.nextElement();
          // Wildcard, loopback and private-range addresses are skipped, as is any address whose
          // host name lookup gives back only its textual address; the first remaining address
          // yields true.
          if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isSiteLocalAddress()
              || address.getHostName().equals(address.getHostAddress())) {
            continue;
          }
          return true;
        }
      }
      // no networks available
      return false;
    } catch (SocketException ex) {
      return false;
    }
  }
  
  /**
   * Compared case-insensitively against the whole name only, so CON is matched but CON.txt is not.
   */
  private final static String[] disallowedPathNames = {"CON", "PRN", "AUX", "CLOCK$", "NUL", "COM1", "COM2", "COM3", "COM4",
    "LPT1", "LPT2", "LPT3", "LPT4", "LST", "KEYBD$", "SCREEN$", "$IDLE$", "CONFIG$"};

  public static String ensurePathAndURLSafeName(String source) {
    boolean disallowedName = false;
    if (source == null || source.isEmpty()) {
      return "_";
    }

    for (String s : disallowedPathNames) {
      if (s.equalsIgnoreCase(source)) {
        disallowedName = true;
        break;
      }
    }

    // Windows doesn't allow path/file names with some disallowed words
    if (disallowedName) {
      // Wraps the name in underscores and spells '$' as _24, so CLOCK$ becomes _CLOCK_24_ and con
      // becomes _con_.
      return '_' + source.replace("$", "_24") + '_';
    }

    StringBuilder builder = new StringBuilder(source.length());
    try {
      // URL encoding leaves letters, digits and . - * _ as they are, turns a space into + and
      // everything else into %XX; the switch then rewrites these so only letters, digits, '-' and
      // '_' remain, e.g. a b.c encodes to a+b.c and ends as a__b_2Ec.
      String urlEncoded = URLEncoder.encode(source, "UTF-8");
      for (char ch : urlEncoded.toCharArray()) {
        switch (ch) {
          case '.':
            builder.append("_2E");
            break;
          case '~':
            builder.append("_7E");
            break;
          case '[':
            builder.append("_5B");
            break;
          case ']':
            builder.append("_5D");
            break;
          case '+':
            builder.append("__");
            break;
          case '*':
            builder.append("_2A");
            break;
          case '%':
            builder.append('_');
            break;
          default:
            builder.append(ch);
            break;
        }
      }
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("Can't find UTF-8 charset!", ex);
    }
    return builder.toString();
  }
  
}
