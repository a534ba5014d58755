/*
 * Comparator for TransactionFile objects that ranks them by the delete flag alone, so two deletes,
 * or two additions or updates, compare equal. For example, a delete compared with an update gives
 * 0 - 1 = -1.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class TransactionFileComparator implements Comparator {
  final RemotingTransaction transaction;

  TransactionFileComparator(RemotingTransaction transaction) {
    this.transaction = transaction;
  }

  // deleted files sort before added or updated ones
  public int compareFiles(TransactionFile file1, TransactionFile file2) {
    int value1 = (TransactionFile.rebelFileOf(file1).isDelete()? 0 : 1);
    int value2 = (TransactionFile.rebelFileOf(file2).isDelete()? 0 : 1);
    return value1 - value2;
  }

  public int compare(Object obj1, Object obj2) {
    return compareFiles((TransactionFile) obj1, (TransactionFile) obj2);
  }
}
