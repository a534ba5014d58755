/*
 * Recognizes Resin by two rules: the resin.jar manifest, and a C header whose VERSION define holds
 * the version string. Only the header rule can report Resin with a null version, which happens
 * when the file exists but no version can be read from it. There is no fallback.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.RESIN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Resin detector leveraging rule based server detection infrastructure.
 *
 *
 */
public class ResinDetector extends ServerDetector {
  private final Collection<ServerInfoSupplier> suppliers = Arrays.asList(
    new ResinBootSupplier(this),
    new ResinVersionHeaderSupplier(this)
  );

  final ServerInfo detectResinBoot() {
    String main = getReader().readManifestAttribute("Main-Class", "resin.jar");
    String version = getReader().readManifestAttribute("Implementation-Version", "resin.jar");
    if (main.equals("com.caucho.boot.ResinBoot")) return new ServerInfo(RESIN, ServerVersion.parse(version));
    return null;
  }

  final ServerInfo detectResinVersionHeader() {
    String VERSION = "#define VERSION \"Resin/";
    File f = getReader().resolve("modules", "c", "src", "common", "version.h");
    if (!f.exists()) return null;
    int pos = -1;
    String line;

    BufferedReader in = null;
    // The loop body is empty. The condition reads lines until one contains the define, leaving
    // line and pos set for the extraction below, or leaves line null at end of file.
    try {
      in = new BufferedReader(new FileReader(f));
      while ((line = in.readLine()) != null && (pos = line.indexOf(VERSION)) == -1);
    } catch (IOException e) {
      return new ServerInfo(RESIN, null);
    } finally {
      // Closing here covers both the normal path and the early return from the catch.
      closeQuietly(in);
    }

    if (line == null) return new ServerInfo(RESIN, null);
    // Takes the text after the marker and drops the last character, assuming the line ends with
    // the closing quote; a line ending in Resin/X.Y" gives X.Y.
    String version = line.substring(pos + VERSION.length(), line.length() - 1);
    return new ServerInfo(RESIN, ServerVersion.parse(version));
  }

  private void closeQuietly(BufferedReader in) {
    if (in != null) {
      try {
        in.close();
      } catch (IOException e) {
        // ignore this
      }
    }
  }

  @Override
  public Collection<ServerInfoSupplier> getRuleProviders() {
    return suppliers;
  }

  @Override
  public ServerInfo resolveFallback(ClasspathEntry f) {
    return null;
  }
}
