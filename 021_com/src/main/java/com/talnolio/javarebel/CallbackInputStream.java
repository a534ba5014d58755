/*
 * Wraps an input stream so that the inner stream is closed once, either when a read returns -1 or
 * when close is called, and the Stopper's stop runs right after that close. Two flags split the
 * states. open turns false after the inner close. closed records only an explicit close call. So
 * reads after end of input quietly return -1 and available returns 0, but reads after close throw.
 */
package com.talnolio.javarebel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper that closes the underlying stream at end of input or on close
 * and then calls the onClose callback.
 */
final class CallbackInputStream extends FilterInputStream {

  /**
   * False once the inner stream has been closed, whether by end of input or by close; doClose acts
   * only while this is still true.
   */
  private boolean open = true;
  /**
   * Set only by close; together with open it makes a read after an explicit close throw instead of
   * returning -1.
   */
  private boolean closed = false;
  private Stopper onClose = null;

  public CallbackInputStream(InputStream in, Stopper onClose) {
    super(in);
    this.onClose = onClose;
  }

  public final int read() throws IOException {
    int result = -1;
    if (checkOpen()) {
      result = super.read();
      closeOnEof(result);
    }
    return result;
  }

  public final int read(byte b[], int off, int len) throws IOException {
    int result = -1;
    if (checkOpen()) {
      result = super.read(b, off, len);
      closeOnEof(result);
    }
    return result;
  }

  public final int read(byte b[]) throws IOException {
    int result = -1;
    if (checkOpen()) {
      result = super.read(b);
      closeOnEof(result);
    }
    return result;
  }

  public final int available() throws IOException {
    int result = 0;
    if (checkOpen()) {
      result = super.available();
    }
    return result;
  }

  public final void close() throws IOException {
    if (!this.closed) {
      this.closed = true;
      doClose();
    }
  }

  /**
   * Any read that reports -1 closes the inner stream and fires the callback, so a caller that
   * reads to the end need not call close.
   */
  private void closeOnEof(int result) throws IOException {
    if (result == -1) {
      doClose();
    }
  }


  private boolean checkOpen() throws IOException {
    if (!this.open) {
      if (this.closed) {
        throw new IOException("Attempted read on closed stream.");
      }
    }
    return this.open;
  }

  private void doClose() throws IOException {
    if (this.open) {
      super.close();
      this.open = false;
      if (this.onClose != null) {
        this.onClose.stop();
      }
    }
  }


}
