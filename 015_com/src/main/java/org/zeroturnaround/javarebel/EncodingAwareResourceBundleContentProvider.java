/*
 * Reads a properties resource from a URL into a map, decoding it with the encoding given at
 * construction.
 */
package org.zeroturnaround.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class EncodingAwareResourceBundleContentProvider implements ResourceBundleContentProvider {

	private final Charset encodingCharset;
	private final String encodingString;

	/**
	 * A String is kept as a charset name, and any other value is cast to Charset; with null both
	 * fields stay null and the content is read as a byte stream.
	 */
	public EncodingAwareResourceBundleContentProvider(Object encoding) {
		if (encoding instanceof String) {
			this.encodingString = (String) encoding;
			this.encodingCharset = null;
		} else {
			this.encodingString = null;
			this.encodingCharset = (Charset) encoding;
		}
	}

	/**
	 * Returns null for a null URL. Otherwise it opens the connection through
	 * SecurityController.doWithoutSecurityManager with caching off, so each call reads current
	 * content, and copies the loaded properties into a new HashMap.
	 */
	@Override
	public Map<Object, Object> getResourceBundelContent(final URL url) throws IOException {
		if (url == null)
			return null;

		InputStream stream = null;
		try {
			stream = SecurityController.doWithoutSecurityManager(
					new SecurityController.PrivilegedExceptionAction<InputStream>() {
				@Override
				public InputStream run() throws IOException {
					URLConnection connection = url.openConnection();
					if (connection != null) {
						connection.setUseCaches(false);
						return connection.getInputStream();
					} else
						return null;
				}
			});

			stream = new BufferedInputStream(stream);
			Properties properties = new Properties();
			if (encodingCharset != null)
				properties.load(new InputStreamReader(stream, encodingCharset));
			if (encodingString != null)
				properties.load(new InputStreamReader(stream, encodingString));
			else
				properties.load(stream);
			return new HashMap<Object, Object>(properties);
		} catch (SecurityController.PrivilegedActionException pex) {
			throw (IOException) pex.getCause();
		} finally {
			// Closing the buffered wrapper also closes the connection's stream.
			if (stream != null)
				stream.close();
		}
	}

}
