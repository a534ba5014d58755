/*
 * Scans output written through it, one byte at a time or in char or byte chunks, for the closing
 * body tag in all-lower or all-upper case, and returns what to emit with the injection placed just
 * before that tag. Chars or bytes that might start the tag are held in charBuf or buffer until the
 * match completes or fails. Per-instance state carries a partial match across calls, and
 * firstFound ends scanning after the single injection. contentLength counts input units rather
 * than output, and mixing byte and char writes is logged as an error.
 */
package org.zeroturnaround.javarebel.integration.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Inspects output and writes injection
 */
public class InjectionManager {

  /**
   * Callback fired at most once per manager, when the tag is first completed; anything it throws
   * is swallowed.
   */
  public interface InjectionListener {
    public void onInjected();
  }
  
  private static final Logger logger = LoggerFactory.getLogger("XRebel");
  /**
   * The byte patterns are the platform-default encoding of the tag, compared one byte at a time
   * against either case.
   */
  private static final byte[] searchString = "</body>".getBytes();;
  private static final byte[] searchStringCaps = new String(searchString).toUpperCase().getBytes();
  /**
   * Space byte that byte mode tolerates inside a partial match.
   */
  private static final byte space = " ".getBytes()[0];
  private static final char[] searchChars = "</body>".toCharArray();
  private static final char[] searchCharsCaps = "</BODY>".toCharArray();
  private static final char spaceChar = ' ';

  private final byte[] injection;
  private final InjectionListener listener;
  
  /**
   * Number of tag characters matched so far; it carries across calls so that a tag split between
   * writes is still found.
   */
  private int index = 0; 
  private boolean firstFound = false;
  /**
   * Reused one-byte array returned by write(int) for plain bytes, so its contents change on the
   * next call.
   */
  private final byte[] ONE = new byte[1];
  /**
   * Bytes held back because they may start the tag, or null when nothing is held; charBuf plays
   * the same role in char mode.
   */
  private byte[] buffer = null;
  private char[] charBuf = null;
  private int contentLength = 0;
  /**
   * UTF-8 byte count of all chars written in char mode, whereas contentLength counts chars.
   */
  private int contentLenUtf8 = 0;
  /**
   * Null until the first write, then records whether the latest write was char based or byte
   * based.
   */
  private Boolean isCharMode = null;  // value == null, if init
  private boolean isInjected = false;  
  
  public int getContentLength() {
    logger.trace("getContent length: " + contentLength);
    logger.trace("is injected: " + isInjected);
    return contentLength;
  }

  public int getContentLengthUtf8() {
    return contentLenUtf8;
  }

  public boolean isCharMode() {
    return isCharMode;
  }

  public InjectionManager(String injection, InjectionListener listener) {
    this.listener = listener;
    byte[] temp = null;
    try {
      // The injection is kept as UTF-8 bytes, falling back to the platform charset if UTF-8 is
      // unsupported.
      temp = injection.getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      temp = injection.getBytes();
    }
    this.injection = temp;
  }

  /**
   * Byte-at-a-time variant that returns the bytes to emit now, or null while a possible tag is
   * held. Example: writing '<', '/', 'b' returns null each time as they are held; a following 'x'
   * returns all four bytes, while completing the tag with 'o','d','y','>' instead returns the
   * injection, the held bytes and '>'.
   */
  public byte[] write(int b) throws IOException {
    logger.trace("im: write byte: " + b);
    setCharMode(false);
    contentLength++;
    if (firstFound) {
      ONE[0] = (byte)b;
      return ONE;
      
    } else if (index > 1 && b == space) {
      byte[] newBuffer = new byte[buffer.length + 1];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      newBuffer[newBuffer.length - 1] = (byte)b;
      buffer = newBuffer;
      return null;
      
    } else if (b == searchString[index] || b == searchStringCaps[index]) {
      index++;
      
      // Full tag matched: the injection goes out first, then the held bytes and this final '>',
      // which places the injection just before the closing tag.
      if (index == searchString.length) {
        notifyListener();
        firstFound = true;
        index = 0;
        // Found full </body> return injection and </body>
        byte[] toReturn = new byte[buffer.length + injection.length + 1];
        System.arraycopy(injection, 0, toReturn, 0, injection.length);
        System.arraycopy(buffer, 0, toReturn, injection.length, buffer.length);
        toReturn[buffer.length + injection.length] = (byte)b;
        buffer = null;
        return toReturn;
        
      } else if (index == 1) {
        ONE[0] = (byte)b;
        buffer = ONE;
        
      } else {  // index > 1
        byte[] newBuffer = new byte[buffer.length + 1];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        newBuffer[newBuffer.length - 1] = (byte)b;
        buffer = newBuffer;
      }

    } else { // non closing body sequence (char b)
      // A mismatch abandons the partial match and releases any held bytes together with this one.
      if (index > 0) {
        index = 0;
      }

      if (buffer == null) {
        ONE[0] = (byte)b;
        return ONE;
        
      } else {
        byte[] toReturn = new byte[buffer.length + 1];
        System.arraycopy(buffer, 0, toReturn, 0, buffer.length);
        toReturn[toReturn.length - 1] = (byte)b;
        buffer = null;
        return toReturn;
      }
    } // non closing body sequence ends here
    
    return null;
  }
  
  /**
   * Records the mode of the current write; switching modes only logs an error, and the mode then
   * follows the latest write.
   */
  private void setCharMode (boolean isCharMode) {
    if (this.isCharMode != null) {
      if (this.isCharMode != isCharMode) {
        logger.error("Switching between charMode and byte mode. Content length will be kaput");
      }
    }
    this.isCharMode = isCharMode;
  }

  /**
   * A null string gives null; otherwise the char[] variant does the work and its result is
   * converted back.
   */
  public String write(String s, int offset, int length) throws IOException {
    logger.trace("write String");
    if (s == null) {
      return null;
    }
    char[] chars = write (s.toCharArray(), offset, length);
    return chars != null ? new String(chars) : null;
  }

  public char[] writeChar(int c) throws IOException {
    logger.trace("Write char: " + c);
    return write (new char[]{(char) c}, 0, 1);
  }

  /**
   * Char chunk variant. It returns null if the chunk has no tag and nothing was held, an empty
   * array when the whole chunk is held, or the chars to emit with the injection spliced in once
   * the tag completes. After the injection every call returns null.
   */
  public char[] write(char[] cbuf, int offset, int length) throws IOException {
    logger.trace (String.format("im: write char[]: %d, %d, %d", cbuf != null ? cbuf.length : -1, offset, length)); // ): FIXME: remove string formatting
    setCharMode(true);
    contentLength += length;
    if (cbuf != null) {
      // Counts this chunk's UTF-8 bytes so that getContentLengthUtf8 can report a byte length for
      // char output.
      contentLenUtf8 += new String (cbuf, offset, length).getBytes("UTF-8").length;
    }
    if (firstFound) {
      logger.warn ("Foud searchString more than once!");
      return null;
    }
    
    int firstMatch = -1, lastMatch = -1;

    // we are escaping 2 things:
      // * white space before </body> 
      // * </body> itself (all lower or all upper case)
      // 
      // buffer: cut these two things out and return it from this method.
      // injection: unbreakable stream, no white space inside
    for (int i = 0; i < length; i++) {
      // Each char is compared against both cases at the current index; spaces inside a partial
      // match are skipped without resetting it. Example: with "ab</body>cd", firstMatch becomes 2
      // and lastMatch 8.
      if (cbuf[offset + i] == searchChars[index] || cbuf[offset + i] == searchCharsCaps[index]) {
        if (index == 0) firstMatch = i;
        index++;

        if (index == searchCharsCaps.length) { // found everything, inject
          lastMatch = i;
          break;
        }
      }
      else if (index > 0 && cbuf[offset + i] != spaceChar) { // reset when non-matching
        index = 0;
        firstMatch = -1;
      }
    } // end of loop

    // No partial match remains, so any held chars go out in front of the whole chunk.
    if (index == 0) { // non closing body sequence
      
      if (charBuf != null) {  // need to give back buffer.
        char[] toReturn = new char[charBuf.length + length];
        System.arraycopy(charBuf, 0, toReturn, 0, charBuf.length);
        System.arraycopy(cbuf, offset, toReturn, charBuf.length, length);
        charBuf = null;
        return toReturn;
      }
      else {
        return null;
      }
      
    } else if (lastMatch >= 0) { // found the end of searchString stream

      index = 0;
      notifyListener(); // flipping injected flag, hacky but fast
      firstFound = true;
      char[] injctChars = new String(injection).toCharArray();

      // Example: with "</b" held and the chunk "x</body>", the output is "</b" + "x" + injection +
      // "</body>".
      if (firstMatch > -1 && charBuf != null) { // the buffered chars were a false alarm, the match starts in this chunk
        char[] toReturn = new char[charBuf.length + injctChars.length + length];
        System.arraycopy(charBuf, 0, toReturn, 0, charBuf.length);                        //  [returnedbuf]
        System.arraycopy(cbuf, offset, toReturn, charBuf.length, firstMatch);             //  [buf]
        System.arraycopy(injctChars, 0, toReturn, charBuf.length + firstMatch, injctChars.length); // [injection]
        System.arraycopy(cbuf, offset + firstMatch, toReturn, charBuf.length + firstMatch + injctChars.length, length - firstMatch); // [rest of buf]
        return toReturn;
      }
      else if (charBuf != null) {
        char[] toReturn = new char[charBuf.length + injctChars.length + length];
        System.arraycopy(injctChars, 0, toReturn, 0, injctChars.length); // injection
        System.arraycopy(charBuf, 0, toReturn, injctChars.length, charBuf.length);    // buffer
        System.arraycopy(cbuf, offset, toReturn, injctChars.length + charBuf.length, length); // [rest of buf]
        charBuf = null; // using buffer, replay output
        return toReturn;
      }
      else { //normal if (charBuf == null), first else
        char[] toReturn = new char[injctChars.length + length];
        System.arraycopy(cbuf, offset, toReturn, 0, firstMatch);                     // [buf](0..w)
        System.arraycopy(injctChars, 0, toReturn, firstMatch, injctChars.length);  // [injection]
        System.arraycopy(cbuf, offset + firstMatch, toReturn, firstMatch + injctChars.length, length - firstMatch); // rest (..w..]
        return toReturn;
      }
      
    } else if (firstMatch < 0) { // the whole chunk continues a match started in an earlier write
      // Every char is appended to the held chars, and an empty array is returned, distinct from
      // the null of the no-tag case.
      char[] joined = new char[(charBuf != null ? charBuf.length : 0) + length];
      if (charBuf != null) {
        System.arraycopy(charBuf, 0, joined, 0, charBuf.length);
      }
      System.arraycopy(cbuf, offset, joined, joined.length - length, length);
      charBuf = joined;
      return new char[0];
    } else { // not found end
      
      // The chunk ended in the middle of a match: chars from firstMatch on are held, and those
      // before it are returned after any previously held chars. Example: "ab</bo" holds "</bo" and
      // returns "ab".
      char[] held = charBuf;
      charBuf = copyOfRange(cbuf, offset+firstMatch, offset+length);
      if (held == null) {
        return copyOfRange(cbuf, offset, offset+firstMatch);
      }
      char[] toReturn = new char[held.length + firstMatch];
      System.arraycopy(held, 0, toReturn, 0, held.length);
      System.arraycopy(cbuf, offset, toReturn, held.length, firstMatch);
      return toReturn;
    }
  }


  /**
   * Byte chunk variant with the same return conventions as the char one, except that spaces are
   * skipped only after at least two tag bytes have matched.
   */
  public byte[] write(byte[] buf, int offset, int length) throws IOException {
    logger.trace (String.format("im: write bytes[]: %d, %d, %d", buf != null ? buf.length : -1, offset, length)); // ): FIXME: remove string formatting
    setCharMode(false);
    contentLength += length;
    if (firstFound) {
      return null;
    }

    int firstMatch = -1, lastMatch = -1;
    for (int i = 0; i < length; i++) {
      if (index > 1 && buf[offset+i] == space) {
        continue; //continue search
      }
      if (buf[offset+i] == searchString[index] || buf[offset+i] == searchStringCaps[index]) {
        if (index == 0) {
          firstMatch = i;
        }
        index++;
        
        if (index == searchString.length) { // found
          lastMatch = i;
          firstFound = true;
          break;
        }
      } else { // not found
        if (index > 0) {
          index = 0;
        }
      }
    }

    if (index == 0) { // not found
      if (buffer != null) {
        byte[] toReturn = new byte[buffer.length + length];
        System.arraycopy(buffer, 0, toReturn, 0, buffer.length);
        System.arraycopy(buf, offset, toReturn, buffer.length, length);
        buffer = null;
        return toReturn;
      } else {
        return null;
      }
    } else if (lastMatch >= 0) { // found end
      index = 0;
      notifyListener();
      firstFound = true;
      byte[] toReturn;
      // The tag started in an earlier write: the output is the injection, then the held bytes,
      // then this chunk.
      if (buffer != null && firstMatch < 0) {
        toReturn = new byte[buffer.length + injection.length + length];
        System.arraycopy(injection, 0, toReturn, 0, injection.length);
        System.arraycopy(buffer, 0, toReturn, injection.length, buffer.length);
        System.arraycopy(buf, offset, toReturn, buffer.length + injection.length, length);
        buffer = null;
      } else {
        // Held bytes of a failed earlier match go out first, before this chunk.
        int held = buffer != null ? buffer.length : 0;
        toReturn = new byte[held + length + injection.length];
        if (buffer != null) {
          System.arraycopy(buffer, 0, toReturn, 0, held);
          buffer = null;
        }
        // The prefix and the tag-plus-rest are copied first, leaving a gap of injection.length at
        // held + firstMatch that the next copy fills.
        System.arraycopy(buf, offset, toReturn, held, firstMatch);
        System.arraycopy(buf, offset + firstMatch, toReturn, held + firstMatch + injection.length, length - firstMatch);
        System.arraycopy(injection, 0, toReturn, held + firstMatch, injection.length);
      }
      logger.trace("im: writing output. length=" + toReturn.length);
      return toReturn;
    } else if (firstMatch < 0) { // the whole chunk continues a match started in an earlier write
      byte[] joined = new byte[(buffer != null ? buffer.length : 0) + length];
      if (buffer != null) {
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
      }
      System.arraycopy(buf, offset, joined, joined.length - length, length);
      buffer = joined;
      return new byte[0];
    }  else { // not found end
      // Partial match at the end of the chunk: bytes are held and returned the same way as in the
      // char variant.
      byte[] held = buffer;
      buffer = copyOfRange(buf, offset+firstMatch, offset+length);
      if (held == null) {
        return copyOfRange(buf, offset, offset+firstMatch);
      }
      byte[] toReturn = new byte[held.length + firstMatch];
      System.arraycopy(held, 0, toReturn, 0, held.length);
      System.arraycopy(buf, offset, toReturn, held.length, firstMatch);
      return toReturn;
    }
    
  }

  /**
   * Returns the stream unchanged; input streams are not scanned.
   */
  public InputStream getProxy(final InputStream stream) {
    logger.trace ("getProxy() called, wtf");
    return stream;
  }

  /**
   * Copies original[from, to) into a new array of length to - from.
   */
  private byte[] copyOfRange(byte[] original, int from, int to) {
    int newLength = to - from;
    byte[] copy = new byte[newLength];
    System.arraycopy(original, from, copy, 0, newLength);
    return copy;
  }

  private char[] copyOfRange(char[] original, int from, int to) {
    int newLength = to - from;
    char[] copy = new char[newLength];
    System.arraycopy(original, from, copy, 0, newLength);
    return copy;
  }
  /**
   * isInjected is set before the listener is called, so the flag holds even if the listener
   * throws; with no listener, the flag stays false.
   */
  private void notifyListener() {
    if (this.listener != null) {
      try {
        this.isInjected = true;
        this.listener.onInjected();
      } catch (Throwable e) {
        // noop
      }
    }
  }
}
