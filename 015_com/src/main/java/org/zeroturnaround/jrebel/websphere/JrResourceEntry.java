/*
 * Implemented by the file-backed entry proxies built in WasJspUtil.wrapEntry.
 */
package org.zeroturnaround.jrebel.websphere;

import java.io.InputStream;

public interface JrResourceEntry {

  InputStream getInputStream();
}
