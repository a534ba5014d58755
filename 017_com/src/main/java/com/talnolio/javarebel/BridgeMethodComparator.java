package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Comparator;

/** Comparator for bridge methods.
 * 
 *
 */
final class BridgeMethodComparator implements Comparator {
    
    /**
     * Method to compare bridge methods.
     * <P>The returning value depends on if on the first one or second one or both has the
     * bridge method.
     * @param m1 First mehod
     * @param m2 Second method
     * @return Comparator result
     */
    public int compareBridge(Method m1, Method m2){
        // Bridge methods sort after non-bridge ones: bridge against plain gives 1, plain against
        // bridge gives -1, and two of the same kind give 0.
        int result = 0;
        // one is not bridge method
        if(ReloadableMethods.isBridge(m1)) result++;
        if(ReloadableMethods.isBridge(m2)) result--;
        
        return result;
    }

   /**
    * Method to compare given objects.
    * @param o1 first object.
    * @param o2 second object.
    * @return Comparators result.
    */
   public int compare(Object o1, Object o2) {
        // Arguments that are not Method objects throw ClassCastException.
        return compareBridge((Method) o1, (Method) o2);
    }
}
