/*
 * Buffers the whole encrypted response body in memory. On close, it computes a MAC over the
 * encrypted response headers and the body, sets that MAC as a header, and only then copies the
 * bytes to the real stream.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class MacBufferingOutputStream extends ByteArrayOutputStream {

  final OutputStream target;
  final MacRemotingFacades owner;

  MacBufferingOutputStream(MacRemotingFacades owner, OutputStream originalOutputStream) {
    super();
    this.owner = owner;
    this.target = originalOutputStream;
  }

  @Override
  public void close() throws IOException {
    super.close();
    try {

      // An empty body sends no new MAC and writes nothing, but the finally block still closes the
      // target.
      if (count == 0) {
        return;
      }

      // Uses the owner's latest encrypted headers, so every setHeader call must happen before this
      // stream is closed.
      byte[] mac = owner.computeMac(owner.encryptedResponseHeaders, buf, 0, count);
      MacRemotingFacades.log.info("Sending MAC: {}", Base642.encode(mac));
      // The MAC is set on the wrapped response before writeTo copies the body, so this header MAC
      // also covers the body.
      owner.response.setHeader("x-rebel-mac", Base642.encode(mac));
      writeTo(target);
    } finally {
      if (target != null) {
        try {
          // Close failures of the target are swallowed so they don't hide exceptions raised while
          // computing the MAC or writing.
          target.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
