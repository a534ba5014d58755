package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Deletes sort before all other files. Two deletes, or two non-deletes, compare as 0.
 */
class DeleteFirstComparator implements Comparator {
  
  final RemotingTransaction transaction;
  
  DeleteFirstComparator(RemotingTransaction transaction) {
    this.transaction = transaction;
  }
  
  /**
   * Places deletes before modifications to make it possible to perform
   *  a complex modification in a single transaction.
   * <i>e.g. delete: /Folder1/file1, /Folder2/file2;  modify: /Folder1 -> /Folder2</i>
   */
  public int compareDeletes(TransactionFile a, TransactionFile b) {
    // makes 0 from true, 1 from false. changes order to: true,false.
    int ra = (a.file.isDelete()) ? 0 : 1;
    int rb = (b.file.isDelete()) ? 0 : 1;
    // Gives -1, 0 or 1. For example, delete versus update gives 0 - 1 = -1.
    return ra - rb;
  }
  
  public int compare(Object a, Object b) {
    return compareDeletes((TransactionFile) a, (TransactionFile) b);
  }
}
