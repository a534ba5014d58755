package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * <p>
 * Unsigned integer made of 32-bit words, also used as a polynomial over GF(2).
 * </p>
 * <p>
 * The least significant word is stored at index 0 of the array. The array may hold leading zero words.
 * </p>
 */
class WordNumber
{
  /** An array of 32-bit words the Integer is built of */
  private int[] words;

  /**
   * Creates a zero Integer with the capacity of the specified number of words.
   * 
   * @param wordCount The capacity of the Integer in 32-bit words.
   */
  public WordNumber(int wordCount)
  {
    words = new int[wordCount];
  }

  /**
   * Creates an Integer with the specified 32-bit words array.
   * 
   * @param terms From these terms the Integer is built. (little-endian)
   */
  public WordNumber(final int[] terms)
  {
    // The array is used directly, not copied, so changes on either side are shared.
    words = terms;
  }

  /**
   * Creates an Integer from the {@link BigInteger} representation.
   * 
   * @param bigInt A {@link BigInteger} integer.
   * @param wordCount The capacity of the Integer in 32-bit words.
   */
  public WordNumber(final BigInteger bigInt, final int wordCount)
  {

    // Sanity Check
    if (bigInt.signum() == -1)
    {
      throw new IllegalArgumentException("Only positive Integers allowed");
    }
    // Zero always becomes a single zero word, whatever wordCount is.
    if (bigInt.equals(BigIntegerConstants.ZERO))
    {
      words = new int[] {0};
      return;
    }

    // toByteArray is big-endian two's complement. A positive value whose top bit is set gets an
    // extra leading zero byte, which is skipped below.
    byte[] byteRepr = bigInt.toByteArray();
    int bytesLen = byteRepr.length;
    int bytePos = 0;

    // BigInteger adds signum byte
    if (byteRepr[0] == 0)
    {
      bytesLen--;
      bytePos++;
    }
    // Example: 5 magnitude bytes give (5 + 3) / 4 = 2 words. The array is at least wordCount words
    // long.
    int intLen = (bytesLen + 3) / 4;
    if (intLen < wordCount)
      words = new int[wordCount];
    else
      words = new int[intLen];
    // Setup the words
    int iarrayPos = intLen - 1;
    // Bytes that do not fill a whole word come first and go into the top word. With 5 bytes, 1
    // byte fills word 1 and the next 4 fill word 0.
    int highBytes = bytesLen % 4 + bytePos;
    int ibyte = 0;
    if (bytePos < highBytes)
    {
      for (; bytePos < highBytes; bytePos++)
      {
        ibyte <<= 8;
        // Adding 256 turns a negative byte into its unsigned value, 0..255.
        ibyte |= (byteRepr[bytePos] < 0) ? byteRepr[bytePos] + 256 : byteRepr[bytePos];
      }
      words[iarrayPos--] = ibyte;
    }
    for (; iarrayPos >= 0; iarrayPos--)
    {
      ibyte = 0;
      for (int i = 0; i < 4; i++, bytePos++)
      {
        ibyte <<= 8;
        ibyte |= (int)((byteRepr[bytePos] < 0) ? byteRepr[bytePos] + 256 : byteRepr[bytePos]);
      }
      words[iarrayPos] = ibyte;
    }
  }

  /**
   * Returns whether the Integer is zero.
   * 
   * @return <code>true</code> if the Integer represents zero, <code>false</code> otherwise.
   */
  public boolean isZero()
  {
    // An empty array counts as zero. A nonzero lowest word answers false without scanning.
    return words.length == 0 || words[0] == 0 && significantWords() == 0;
  }

  /**
   * Calculates the number of non-zero words the Integer is made up. If the Integer has leading zero-words, they aren't
   * included.
   * 
   * @return The number of non-zero words
   */
  public int significantWords()
  {
    // Leading zero words are not counted. For example, {5, 0, 0} gives 1 and {0, 0} gives 0.
    int iarrayPos = words.length;
    if (iarrayPos < 1)
    {
      return 0;
    }
    // The lowest word is set, so a non-zero word is sure to be found
    if (words[0] != 0)
    {
      // The scan stops at index 0 at the latest, since words[0] is nonzero.
      while (words[--iarrayPos] == 0)
      {
        ;
      }
      return iarrayPos + 1;
    }
    // Search for the first non-zero word from the most significant word
    do
    {
      if (words[--iarrayPos] != 0)
      {
        return iarrayPos + 1;
      }
    }
    while (iarrayPos > 0);

    // Only now the Integer should have a zero value
    return 0;
  }

  /**
   * Returns the number of significant bits this Integer represents. This comes down to: 32 * the number of set words - the
   * number of
   * leading zero-padded bits of the first set word
   * 
   * @return the number of bits in the Integer
   */
  public int bitLength()
  {
    // Example: words {0, 0x100} give 32 + 1 + 8 = 41, which is the bit length of 2^40.
    int wordLen = significantWords();
    if (wordLen == 0) return 0;
    int lastWord = words[wordLen - 1];
    int bitLen = (wordLen - 1) << 5;

    // This counts the lowest bit of the top word, and the loop below stops once only that bit is
    // left.
    bitLen++;
    if ((lastWord & 0xFFFF0000) != 0)
    {
      if ((lastWord & 0xFF000000) != 0)
      {
        bitLen += 24;
        // >>> keeps a negative top word from sign-filling, which would keep the loop from ever
        // reaching 1.
        lastWord >>>= 24;
      }
      else
      {
        bitLen += 16;
        lastWord >>>= 16;
      }
    }
    else
    {
      if (lastWord > 0xFF)
      {
        bitLen += 8;
        lastWord >>>= 8;
      }
    }
    while (lastWord != 1)
    {
      bitLen++;
      lastWord >>>= 1;
    }
    return bitLen;
  }

  /**
   * Returns a copy of the words, cut or zero-padded to <tt>size</tt> words.
   * 
   * @param size The length of the copy in words
   */
  private int[] copyOf(int size)
  {
    int[] actual = new int[size];
    int len = words.length;
    int selement = len < size ? len : size;
    System.arraycopy(words, 0, actual, 0, selement);
    return actual;
  }

  /**
   * Creates a new {@link BigInteger} from this Integer.
   * 
   * @return The newly created {@link BigInteger}
   */
  public BigInteger toBigInteger()
  {
    int wordLen = significantWords();
    if (wordLen == 0) return BigIntegerConstants.ZERO;
    // The top word is written without its leading zero bytes, and every lower word always takes
    // all 4 bytes. Example: {0x01020304, 0x05} gives 05 01 02 03 04.
    int significantInt = words[wordLen - 1];
    byte[] bytes = new byte[4];
    int bytesPos = 0;
    boolean nonZeroFound = false;
    for (int j = 3; j >= 0; j--)
    {
      byte brepr = (byte)(significantInt >>> 8 * j);
      if (nonZeroFound || brepr != 0)
      {
        nonZeroFound = true;
        bytes[bytesPos++] = brepr;
      }
    }
    // bytesPos is guaranteed to be > 0
    byte[] magnitude = new byte[wordLen * 4 - 4 + bytesPos];
    for (int i = 0; i < bytesPos; i++)
    {
      magnitude[i] = bytes[i];
    }
    // BigInteger takes big endian bytes, while the words are stored least significant first
    for (int wi = wordLen - 2; wi >= 0; wi--)
    {
      for (int wbi = 3; wbi >= 0; wbi--)
      {
        magnitude[bytesPos++] = (byte)(words[wi] >>> 8 * wbi);
      }
    }
    // Signum 1 reads the magnitude as unsigned, even when its first byte has the top bit set.
    return new BigInteger(1, magnitude);
  }

  /**
   * Shifts the Integer to the left by one position. If the number is too large to be represented by the Integer, the
   * Integer
   * increases its size implicitly.
   */
  public void shiftLeftOne()
  {
    int wordLen = significantWords();
    if (wordLen == 0) return;

    // Detect if we have to expand the Integer, or we would get a different (smaller) number
    if (words[wordLen - 1] < 0)
    {
      // Test if there's already a "continuation room" for a large Integer
      if (++wordLen > words.length) words = copyOf(words.length + 1);
    }
    // overflow carries the top bit of each word into bit 0 of the next word up.
    int overflow = 0;
    boolean nextOverflow;
    for (int i = 0; i < wordLen; i++)
    {
      // Test sign bit of actual word, which will get lost by shifting
      nextOverflow = words[i] < 0;
      words[i] <<= 1;
      if (overflow != 0)
      {
        // Fills the LSB of the word by an overflow bit
        words[i] |= 1;
      }
      overflow = nextOverflow ? 1 : 0;
    }
  }

  /**
   * Shifts the Integer to the left. No Integer overflow occurs, the size increases implicitly, if necessary.
   * 
   * @param count position to shift Integer to the left [1;31]
   * @return A new Integer shifted to the left by this position
   */
  public WordNumber shiftLeft2(final int count)
  {
    // Returns this itself for zero or for count 0. Otherwise it returns a new number one word
    // longer than the significant part, whose top word may be zero.
    int wordLen = significantWords();
    if (wordLen == 0) return this;
    if (count == 0) return this;
    if (count > 31) throw new IllegalArgumentException("shiftLeft() for max 31 bits , " + count + "bit shift is not possible");
    int[] iterations = new int[wordLen + 1];
    // Each word takes the high count bits of the word below it. For example, count 4 gives
    // rightShift 28.
    int rightShift = 32 - count;
    int i = 1;
    int i2 = 0;
    iterations[i2] = words[i2] << count;
    for (; i < wordLen; i++, i2++)
    {
      iterations[i] = (words[i] << count) | (words[i2] >>> rightShift);
    }
    iterations[i] = words[i2] >>> rightShift;
    return new WordNumber(iterations);
  }

  /**
   * Xors the supplied Integer into this one, offset by a number of words toward the more significant end. The supplied
   * Integer remains unchanged.
   * 
   * @param multi an additional Integer to perform the xor operation with
   * @param iterations the number of words the supplied Integer is offset by before the xor operation
   */
  public void xorShifted(final WordNumber multi, final int iterations)
  {
    // The offset is counted in whole words, so iterations 1 xors word 0 of multi into word 1 of
    // this number. Words outside that span are untouched.
    int wordLen = multi.significantWords();
    int newLen = wordLen + iterations;
    // Test if the xor operation would overflow our Integer
    if (newLen > words.length)
    {
      // Expand our Integer
      words = copyOf(newLen);
    }
    for (int i = 0; i < wordLen; i++)
    {
      words[i + iterations] = words[i + iterations] ^ multi.words[i];
    }
  }

  public int wordCount()
  {
    return words.length;
  }

  /**
   * bit >> 5 picks the word and bit & 0x1F picks the bit inside it, so bit 37 is bit 5 of word 1.
   * These methods never grow the array.
   */
  public boolean testBit(int bit)
  {
    return (words[bit >> 5] & (1 << (bit & 0x1F))) != 0;
  }

  public void flipBit(int bit)
  {
    words[bit >> 5] ^= (1 << (bit & 0x1F));
  }

  public void setBit(int bit)
  {
    words[bit >> 5] |= (1 << (bit & 0x1F));
  }

  /**
   * Multiplies this polynomial over GF(2) with the supplied one, without reducing the product.
   * 
   * @param multi The value to perfom the multiplication with (by value!)
   * @param ground The bit length of the field elements
   * @return The unreduced product
   */
  public WordNumber gf2Multiply(final WordNumber multi, final int ground)
  {
    // Shift and xor: for bit b of word i, multi shifted left by b is xored in at word offset i.
    // Example: ground 163 uses 6 words, and the product gets 11.
    int wordSize = (ground + 31) >> 5;
    // Set the element count; Existing words are left as they are!
    if (words.length < wordSize)
    {
      words = copyOf(wordSize);
    }
    // Shifting works on a copy, so multi itself never changes.
    WordNumber tempMulti = new WordNumber(multi.copyOf(multi.wordCount() + 1));
    WordNumber product = new WordNumber((((ground + ground) + 31) >> 5));
    int bitPosVec = 1;
    for (int bit = 0; bit < 32; bit++)
    {
      for (int i = 0; i < wordSize; i++)
      {
        if ((words[i] & bitPosVec) != 0)
        {
          product.xorShifted(tempMulti, i);
        }
      }
      bitPosVec <<= 1;
      tempMulti.shiftLeftOne();
    }
    return product;
  }

  /**
   * Reduces this polynomial modulo the polynomial made of the terms x^ground, 1 and x^f for every f in
   * <tt>modFactors</tt>, then cuts it to the words needed for <tt>ground</tt> bits.
   * 
   * @param ground The degree of the reduction polynomial
   * @param modFactors The exponents of the middle terms of the reduction polynomial
   */
  public void reduceModulo(final int ground, final int[] modFactors)
  {
    // Starts at bit 2*ground-2, the highest bit a product of two ground-bit elements can have. The
    // order is top down because flipped bits land lower and are visited later, which holds when
    // every factor is below ground.
    int over = (ground + ground) - 2;
    while (over >= ground)
    {
      if (testBit(over))
      {
        int shift = over - ground;
        flipBit(shift);
        flipBit(over);
        int factorPos = modFactors.length;
        while (--factorPos >= 0)
        {
          flipBit(modFactors[factorPos] + shift);
        }
      }
      over--;
    }
    // Bits from ground upward are clear by now, so cutting to (ground + 31) >> 5 words loses
    // nothing set.
    words = this.copyOf((ground + 31) >> 5);
  }

  /**
   * Squares this polynomial over GF(2) by moving every bit to twice its position.
   * 
   * @param ground The bit length of the field elements
   * @return The unreduced square
   */
  public WordNumber square(final int ground)
  {
    // every 4-bit value with its bits spread to the even positions of a byte
    final int map[] = {0x0000, 0x0001, 0x0004, 0x0005, 0x0010, 0x0011, 0x0014, 0x0015, 0x0040, 0x0041, 0x0044, 0x0045,
        0x0050, 0x0051, 0x0054, 0x0055};
    // Squaring over GF(2) has no cross terms, so bit k moves to bit 2k. The low 16 bits of word i
    // fill word 2i and the high 16 bits fill word 2i+1. Example: map[0xB] is 0x45.
    int[] newTerms = new int[((ground + 31) >> 5)];
    if (words.length < newTerms.length)
    {
      words = copyOf(newTerms.length);
    }
    WordNumber squared = new WordNumber(newTerms.length + newTerms.length);
    for (int i = 0; i < newTerms.length; i++)
    {
      int terms = 0;
      for (int j = 0; j < 4; j++)
      {
        // Each spread nibble enters at the top byte and is pushed down, so after 4 rounds nibble 0
        // sits in the lowest byte.
        terms = (terms >>> 8) | (map[(words[i] >>> (4 * j)) & 0xF] << 24);
      }
      squared.words[i + i] = terms;
      terms = 0;
      for (int low = (words[i] >>> 16), j = 0; j < 4; j++)
      {
        terms = (terms >>> 8) | (map[(low >>> (4 * j)) & 0xF] << 24);
      }
      squared.words[i + i + 1] = terms;
    }
    return squared;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Only significant words are compared, so {5} equals {5, 0}. hashCode uses the same span,
    // which keeps the two consistent.
    if (!(obj instanceof WordNumber)) return false;
    WordNumber thisIn = (WordNumber)obj;
    int wordLen = significantWords();
    if (thisIn.significantWords() != wordLen) return false;
    for (int i = 0; i < wordLen; i++)
    {
      if (words[i] != thisIn.words[i]) return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int code = 1;
    int wordLen = significantWords();
    for (int i = 0; i < wordLen; i++)
    {
      code = (31 * code) + words[i];
    }
    return code;
  }

  public Object clone()
  {
    // Copies the array, unlike the int[] constructor.
    return new WordNumber(ArrayUtil.copyInts(words));
  }

  public String toString()
  {
    int wordLen = significantWords();
    if (wordLen == 0) return "0";
    // Lower words are zero-padded to 32 digits so that bit positions line up.
    StringBuffer result = new StringBuffer(Integer.toBinaryString(words[wordLen - 1]));
    for (int i = wordLen - 2; i >= 0; i--)
    {
      String bit = Integer.toBinaryString(words[i]);
      int len = bit.length();
      for (int j = len; j < 32; j++)
      {
        bit = "0" + bit;
      }
      result.append(bit);
    }
    return result.toString();
  }
}
