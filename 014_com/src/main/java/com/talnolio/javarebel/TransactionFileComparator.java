/*
 * Orders transaction files so deletes come before adds. Two deletes or two adds compare equal, and
 * Collections.sort is stable, so they keep their original order.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class TransactionFileComparator implements Comparator {
   final RemotingTransaction transaction;

   TransactionFileComparator(RemotingTransaction remotingTransaction) {
      this.transaction = remotingTransaction;
   }

   public int compareDeletesFirst(TransactionFile f1, TransactionFile f2) {
      int d1 = f1.file.isDelete() ? 0 : 1;
      int d2 = f2.file.isDelete() ? 0 : 1;
      return d1 - d2;
   }

   public int compare(Object o1, Object o2) {
      return compareDeletesFirst((TransactionFile) o1, (TransactionFile) o2);
   }
}
