/*
 * Reads a rebel-remote.xml configuration from a servlet context or a URL and holds its remoting id
 * and optional public key. Both loaders read the whole file into bytes, log it when logging is on,
 * then parse the XML and take the text of the root's id and publicKey children. A missing file, a
 * parse error or a bad key all turn into null.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.support.URLResource;

public class RemotingConfig
{
  private static final Logger logger = LoggerFactory.getLogger("Remoting");
  private final String remotingId;
  private final byte[] publicKey;

  private RemotingConfig(String remotingId, String publicKey)
  {
    this.remotingId = remotingId;
    if (publicKey != null)
      try {
        // MIME decoding tolerates line breaks in the key text; invalid Base64 becomes a
        // RuntimeException that fromStream catches, so the whole config is then null.
        this.publicKey = java.util.Base64.getMimeDecoder().decode(publicKey);
      } catch (IllegalArgumentException e) {
        throw new RuntimeException(e);
      }
    else
      this.publicKey = null;
  }

  public String getRemotingId()
  {
    return this.remotingId;
  }

  public byte[] getPublicKey() {
    if (this.publicKey == null)
      return null;
    // Returns a clone so callers cannot change the stored key.
    return ((byte[])this.publicKey.clone());
  }

  static RemotingConfig fromServletContext(RebelServletContext ctx)
  {
    if (logger.isTraceEnabled()) {
      logger.trace(new StringBuffer().append("Searching for /WEB-INF/classes/rebel-remote.xml in Servlet Context '").append(RebelJarUtil.identityToString(ctx)).append("'").toString());
    }
    // Looked up at the fixed path under WEB-INF/classes; an absent resource gives null.
    InputStream configStream = ctx.getResourceAsStream("/WEB-INF/classes/rebel-remote.xml");
    if (configStream == null) {
      return null;
    }
    byte[] bytes = RebelFileUtil.readBytesAndClose(configStream);
    if (logger.isEnabled()) {
      // getRealPath can be null, e.g. when the app is not expanded on disk; the path is used only
      // for the log message.
      String path = ctx.getRealPath("/WEB-INF/classes/rebel-remote.xml");
      if (path != null) {
        logger.log(new StringBuffer().append("Found /WEB-INF/classes/rebel-remote.xml resource '").append(path).append("' for Servlet Context '").append(RebelJarUtil.identityToString(ctx)).append("'").toString());
      }
    }

    return fromBytes(bytes);
  }

  static RemotingConfig fromUrl(URL resourceUrl)
  {
    if (logger.isTraceEnabled()) {
      logger.trace(new StringBuffer().append("Searching for rebel-remote.xml in '").append(resourceUrl).append("'").toString());
    }
    // Existence is checked first; a resource whose bytes come back null also gives null.
    if (RebelJarUtil.urlResourceExists(resourceUrl)) {
      URLResource resource = new URLResource(resourceUrl);
      byte[] bytes = resource.getBytes();
      if (bytes != null) {
        if (logger.isEnabled()) {
          logger.echo(new StringBuffer().append("Found rebel-remote.xml in '").append(resourceUrl).append("'").toString());
        }
        return fromBytes(bytes);
      }
    }

    return null;
  }

  private static RemotingConfig fromBytes(byte[] bytes) {
    if (logger.isEnabled()) {
      // Decoded with the platform default charset, for logging only.
      logger.log(new StringBuffer().append("rebel-remote.xml contents: ").append(new String(bytes)).toString());
    }
    return fromStream(new ByteArrayInputStream(bytes));
  }

  private static RemotingConfig fromStream(InputStream is) {
    try {
      org.w3c.dom.Element e = XmlUtil.parse2(is).getDocumentElement();
      String remotingId = XmlUtil.getChildText(e, "id");
      String publicKey = XmlUtil.getChildText(e, "publicKey");
      return new RemotingConfig(remotingId, publicKey);
    } catch (Exception e) {
      logger.echoPrefix("Error! Failed to read rebel-remote.xml:");
      logger.errorEcho(e);
    }finally {
      // Closes the byte stream in every case.
      StreamUtil.closeQuietly(is);
    }
    return null;
  }
}
