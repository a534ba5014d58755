/*
 * Caches the page size as a base offset and log2 of the address size, so 8 gives 3.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.UnsafeHelper;

class FacadeConstants {

    static final long baseOffset = UnsafeHelper.pageSize();
    static final int indexShift = 31 - Integer.numberOfLeadingZeros(UnsafeHelper.addressSize());

}
