package org.zeroturnaround.javarebel.integration.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inserts the injection bytes once, before the first "</body>" in the written or read data. After
 * that match, data passes through unchanged.
 */
public class InjectionManager {

  public interface InjectionListener {
    public void onInjected();
  }

  private static final byte[] searchString = "</body>".getBytes();
  /**
   * Each position may match the lowercase or uppercase byte independently, so mixed case such as
   * "</Body>" also matches.
   */
  private static final byte[] searchStringCaps = new String(searchString).toUpperCase().getBytes();
  private static final byte space = " ".getBytes()[0];

  private final byte[] injection;
  private final InjectionListener listener;
  private byte[] buffer = null;
  private int index = 0;
  private boolean firstFound = false;
  /**
   * Shared one-byte result. Its contents change on the next write(int), so callers must use a
   * returned array before writing again.
   */
  private final byte[] ONE = new byte[1];

  public InjectionManager(String injectionText, InjectionListener listener) {
    this.listener = listener;
    this.injection = injectionText.getBytes();
  }

  /**
   * For write(int) writing mode.
   */
  public byte[] write(int b) throws IOException {
    // After the first match every byte is passed straight through.
    if (firstFound) {
      ONE[0] = (byte) b;
      return ONE;
    }

    // make sure must have body may contain space characters after
    // the start to make sure we really get a END_BODY
    if (index > 1 && b == space) {
      // create temp byte array
      byte[] tmp = new byte[buffer.length + 1];
      System.arraycopy(buffer, 0, tmp, 0, buffer.length);
      tmp[tmp.length - 1] = (byte) b;
      buffer = tmp;
      return null;
    }

    // see if we have a match
    if (b == searchString[index] || b == searchStringCaps[index]) {
      // if yes, increase the index and check if we found the right string
      index += 1;
      // Full match: the result is the injection, then the held "</body" bytes, then the final '>'.
      // With injection "X" that is "X</body>".
      if (index == searchString.length) {
        notifyListener();
        index = 0;
        firstFound = true;
        // put the injection before the buffered </body> and append the current symbol
        byte[] newBuff = new byte[buffer.length + injection.length + 1];
        System.arraycopy(injection, 0, newBuff, 0, injection.length);
        System.arraycopy(buffer, 0, newBuff, injection.length, buffer.length);
        newBuff[buffer.length + injection.length] = (byte) b;
        buffer = null;
        return newBuff;
      }
      // append symbol to buffer
      if (index == 1) {
        ONE[0] = (byte) b;
        buffer = ONE;
      } else {
        // create temp byte array
        byte[] tmp = new byte[buffer.length + 1];
        System.arraycopy(buffer, 0, tmp, 0, buffer.length);
        tmp[tmp.length - 1] = (byte) b;
        buffer = tmp;
      }
      // Null means nothing is written yet; the bytes wait in buffer until the match completes or
      // fails.
      return null;
    } else {
      // no match, reset to 0
      if (index > 0) {
        index = 0;
      }
      // nothing buffered, pass the symbol through
      if (buffer == null) {
        ONE[0] = (byte) b;
        return ONE;
      } else {
        // create temp byte array
        byte[] tmp = new byte[buffer.length + 1];
        System.arraycopy(buffer, 0, tmp, 0, buffer.length);
        tmp[tmp.length - 1] = (byte) b;
        buffer = null;
        return tmp;
      }
    }
  }

  /**
   * For buffered writing mode.
   */
  public byte[] write(byte[] b, int off, int len) throws IOException {
    // As at the no-match return below, null stands for the caller's bytes unchanged.
    if (firstFound) {
      return null;
    }
    // reset is the offset in this chunk where the latest partial match began; end is the offset of
    // its final '>'.
    int reset = -1, end = -1;
    for (int i = 0; i < len; i++) {
      // make sure must have body may contain space characters after
      // the start to make sure we really get a END_BODY
      if (index > 1 && b[off + i] == space) {
        // Spaces are skipped here but not copied, since the chunk itself is returned whole.
        continue;
      }
      // see if we have a match
      if (b[off + i] == searchString[index] || b[off + i] == searchStringCaps[index]) {
        if (index == 0) {
          reset = i;
        }
        // if yes, increase the index and check if we found the right string
        index += 1;
        if (index == searchString.length) {
          end = i;
          firstFound = true;
          break;
        }
      } else {
        // no match, reset to 0
        if (index > 0) {
          index = 0;
        }
      }
    }
    // return original if match with </body> not found
    if (index == 0) {
      // bytes left over - need to add
      if (buffer != null) {
        byte[] newBuff = new byte[buffer.length + len];
        System.arraycopy(buffer, 0, newBuff, 0, buffer.length);
        System.arraycopy(b, off, newBuff, buffer.length, len);
        buffer = null;
        return newBuff;
      } else {
        return null;
      }
    } else if (end >= 0) {
      index = 0;
      notifyListener();
      firstFound = true;

      byte[] newData;
      if (buffer != null && reset < 0) {
        newData = new byte[buffer.length + injection.length + len];
        System.arraycopy(injection, 0, newData, 0, injection.length);
        System.arraycopy(buffer, 0, newData, injection.length, buffer.length);
        System.arraycopy(b, off, newData, buffer.length + injection.length, len);
        buffer = null;
      } else {
        // injection in the middle of b array - need to shift b, emitting any held bytes first
        int held = buffer == null ? 0 : buffer.length;
        newData = new byte[held + len + injection.length];
        if (buffer != null) {
          System.arraycopy(buffer, 0, newData, 0, held);
          buffer = null;
        }
        System.arraycopy(b, off, newData, held, reset);
        System.arraycopy(b, off + reset, newData, held + reset + injection.length, len - reset);
        System.arraycopy(injection, 0, newData, held + reset, injection.length);
      }

      return newData;
    }
    // at the end, need to skip first part of stream
    int kept = buffer == null ? 0 : buffer.length;
    if (reset < 0) {
      // the partial match runs through the whole chunk, hold all of it
      byte[] tmp = new byte[kept + len];
      if (buffer != null) {
        System.arraycopy(buffer, 0, tmp, 0, kept);
      }
      System.arraycopy(b, off, tmp, kept, len);
      buffer = tmp;
      return new byte[0];
    }
    byte[] out = new byte[kept + reset];
    if (buffer != null) {
      System.arraycopy(buffer, 0, out, 0, kept);
    }
    System.arraycopy(b, off, out, kept, reset);
    buffer = copyOfRange(b, off + reset, off + len);
    // here we return all of it minus we first shifted out
    return out;
  }

  /**
   * For InputStream reading mode.
   */
  public InputStream getProxy(final InputStream stream) {
    // create delegating input stream
    return new InputStream() {
      // Per-stream state, independent of the write-side fields of the same names.
      private byte[] buffer = null;
      private boolean firstFound = false;
      private int indexBuffer = 0;
      private int indexInjection = 0;
      private int index = 0;

      // Single-byte reads are never scanned.
      public int read() throws IOException {
        // here we usually deal with non-html
        return stream.read();
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int res;
        // first of all, may have something unsent
        if (index > 0) {
          res = stream.read(b, off + buffer.length, len - buffer.length);
          // copy remaining buffer
          System.arraycopy(buffer, 0, b, off, buffer.length);
          // add what we got
          if (res > 0) {
            res += buffer.length;
          } else {
            // EOF of something
            res = buffer.length;
          }
        } else if (indexInjection > 0) {
          // need to flush injection
          res = stream.read(b, off + buffer.length + injection.length - indexInjection,
            len - (buffer.length + injection.length - indexInjection));
          // copy remaining of injection
          System.arraycopy(injection, indexInjection, b, off, injection.length - indexInjection);
          // copy buffer
          System.arraycopy(buffer, 0, b, off + injection.length - indexInjection, buffer.length);
          if (res > 0) {
            res += buffer.length + injection.length - indexInjection;
          } else {
            // EOF of something
            res = buffer.length + injection.length - indexInjection;
          }
          // reset index
          indexInjection = 0;
        } else if (indexBuffer > 0) {
          // need to flush buffer
          res = stream.read(b, off + buffer.length - indexBuffer, len - (buffer.length - indexBuffer));
          // copy buffer
          System.arraycopy(buffer, indexBuffer, b, off, buffer.length - indexBuffer);
          if (res > 0) {
            res += buffer.length - indexBuffer;
          } else {
            // EOF of something
            res = buffer.length - indexBuffer;
          }
          // reset index
          indexBuffer = 0;
        } else {
          // in the middle of page
          res = stream.read(b, off, len);
        }
        if (res > 0 && !firstFound) {
          // check for injection
          index = 0;
          int reset = -1, end = -1;
          for (int i = 0; i < res; i++) {
            // make sure must have body may contain space characters after
            // the start to make sure we really get a END_BODY
            if (index > 1 && b[off + i] == space) {
              continue;
            }
            // see if we have a match
            if (b[off + i] == searchString[index] || b[off + i] == searchStringCaps[index]) {
              if (index == 0) {
                reset = i;
              }
              // if yes, increase the index and check if we found the right string
              index += 1;
              if (index == searchString.length) {
                end = i;
                firstFound = true;
                break;
              }
            } else {
              // no match, reset to 0
              if (index > 0) {
                index = 0;
              }
            }
          }
          // consider no </body> found at all, need to clean up index
          if (reset == 0 && end == -1) {
            index = 0;
          }
          // return original buffer if no match with </body> found
          if (index == 0) {
            return res;
          }
          // need to remember part of buffer
          buffer = copyOfRange(b, off + reset, off + res);

          // no more need to search for end body
          if (end > 0) {
            indexInjection = 0;
            indexBuffer = 0;
            index = 0;
            notifyListener();
            firstFound = true;

            // The three cases depend on room left in b. If all of it fits, nothing remains. If
            // only the injection fits, indexBuffer counts held bytes already sent. Otherwise
            // indexInjection counts injection bytes sent: len 100, reset 95 gives 5.
            if (injection.length + res < len) {
              // add buffer and injection to b and reset os buffer
              System.arraycopy(injection, 0, b, off + reset, injection.length);
              System.arraycopy(buffer, 0, b, off + reset + injection.length, buffer.length);
              buffer = null;
              return res + injection.length;
            } else if (injection.length + reset < len) {
              // inject what we can, remember rest
              System.arraycopy(injection, 0, b, reset + off, injection.length);
              // need to add buffer as well
              System.arraycopy(buffer, 0, b, reset + off + injection.length, len - (reset + injection.length));
              // need to remember how much of buffer we have added, have to skip first part from it
              indexBuffer = len - (reset + injection.length);
            } else {
              // can not inject anything, return max number of bytes and remember the rest
              System.arraycopy(injection, 0, b, off + reset, len - reset);
              indexInjection = len - reset;
            }
            return len; // put max
          }
          // already replaced buffer, pass all but buffer
          return reset;
        }
        // return result
        return res;
      }
    };
  }

  /**
   * Copies original[from, to); to must not exceed original.length.
   */
  private byte[] copyOfRange(byte[] original, int from, int to) {
    int newLength = to - from;
    byte[] newArray = new byte[newLength];
    System.arraycopy(original, from, newArray, 0, newLength);
    return newArray;
  }

  /**
   * A null listener is allowed. Listener failures are swallowed so the injection still proceeds.
   */
  private void notifyListener() {
    if (listener != null) {
      try {
        listener.onInjected();
      } catch (Throwable e) {
        // ignore failing listener implementation
        // and continue normally
      }
    }
  }

}
