package com.talnolio.javarebel;

public class ByteArrays {

	/**
	 * Same formula as Arrays.hashCode: null gives 0 and empty gives 1.
	 */
	public static int objectArrayHashCode(Object[] a) {
		if (a == null) {
			return 0;
		}
		int result = 1;
		for (int i = 0; i < a.length; i++) {
			Object element = a[i];
			result = 31 * result + (element == null ? 0 : element.hashCode()); 
		}
		return result;
	}

	/**
	 * Bytes are signed: {1,2} gives 31*(31+1)+2 = 994, and {-1} gives 30.
	 */
	public static int byteArrayHashCode(byte[] a) {
		if (a == null) {
			return 0;
		}
		int result = 1;
		for (int i = 0; i < a.length; i++) {
			byte element = a[i];
			result = 31 * result + element; 
		}
		return result;
	}

	/**
	 * Matches Arrays.toString: null gives "null", empty gives "[]", and {a,null} gives "[a,
	 * null]".
	 */
	public static String arrayToString(Object[] array) {
		if (array == null) {
			return "null";
		}
		int iMax = array.length - 1;
		if (iMax == -1) {
			return "[]";
		}
		StringBuffer b = new StringBuffer();
		b.append('[');
		for (int i = 0;; i++) {
			b.append(String.valueOf(array[i]));
			if (i == iMax) {
				return b.append(']').toString();
			}
			b.append(", ");
		}
	}

	
	/**
	   * Tests if this array contains k, a specified nested sequence of bytes.
	   * 
	   * More simple version of {@link String#contains(CharSequence)} 
	   * 
	   * @return      <code>true</code> if and only if this array contains the specified
	   *              sequence of bytes values;
	   *              <code>false</code> otherwise.
	   * @exception NullPointerException if <code>bytes</code> is <code>null</code>.
	   */  
		public static boolean contains(byte[] bytes, byte[] k) {
	        return indexOf(bytes, k) > -1;
	    } 
	  
	  /**
	   * An empty k returns 0; a null bytes or k throws NullPointerException.
	   */
	  public static int indexOf(byte[] bytes, byte[] k) {
	        return indexOfFrom(bytes, 0, bytes.length, k, 0, k.length, 
	                        0);
	    }

		/**
		 * Returns the match position relative to offset, or -1. Example: {1,2,3,2,3} searched for
		 * {2,3} gives 1.
		 */
		private static int indexOfFrom(byte[] bytes, int offset, int count,
				byte[] target, int targetOffset, int targetCount,
				int fromIndex) {
	        if (fromIndex >= count) {
	            return (targetCount == 0 ? count : -1);
	        }
	        if (fromIndex < 0) {
	            fromIndex = 0;
	        }
	        if (targetCount == 0) {
	            return fromIndex;
	        }

	        byte first  = target[targetOffset];
	        // Last start index where the target still fits: count 5 and targetCount 2 give max 3.
	        int max = offset + (count - targetCount);

	        for (int i = offset + fromIndex; i <= max; i++) {
	            /* Look for first byte. */
	            if (bytes[i] != first) {
	                while (++i <= max && bytes[i] != first);
	            }

	            /* Found first byte, now look at the rest of target */
	            if (i <= max) {
	                int j = i + 1;
	                int end = j + targetCount - 1;
	                for (int k = targetOffset + 1; j < end && bytes[j] == target[k]; j++, k++);

	                // j reaches end only when all targetCount-1 bytes after the first matched.
	                if (j == end) {
	                    /* Found whole sequence. */
	                    return i - offset;
	                }
	            }
	        }
	        return -1;
	    } 

}
