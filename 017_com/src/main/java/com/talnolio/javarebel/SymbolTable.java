/*
 * Interns string pairs as MemberKey2 entries: a new pair is appended to the list, and its boxed
 * position becomes its index, so the first distinct pair gets 0 and the next gets 1, while a
 * repeated pair returns the stored Integer. Entries are never removed, and every access locks the
 * class.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps string pairs to a unique sequential index. Used to conserve memory.
 */
public abstract class SymbolTable {

    private static final Map internMap = new HashMap(1000);

    private static final List internList = new ArrayList(1000);
    
    public static int internIndex(String stringA, String stringB) {
      return SymbolTable.intern(stringA, stringB).intValue();
    }

    public static synchronized Integer intern(String stringA, String stringB) {
        MemberKey2 key = new MemberKey2(stringA, stringB);
        Integer result = (Integer) internMap.get(key);
        if (result == null) {
            internList.add(key);
            result = BoxedNumbers.valueOf(internList.size() - 1);
            internMap.put(key, result);
        } 
        return result;
    }

    /**
     * The index must come from intern; any other value makes List.get throw
     * IndexOutOfBoundsException, and a null Integer fails when unboxed.
     */
    public static synchronized String getOwner(Integer index) {
      return ((MemberKey2)internList.get(index)).toKey();
    }

    public static synchronized String getName(Integer index) {
      return ((MemberKey2)internList.get(index)).getName();
    }
    
    public static synchronized String getDescriptor(Integer index) {
      return ((MemberKey2)internList.get(index)).getDescriptor();
    }

}
