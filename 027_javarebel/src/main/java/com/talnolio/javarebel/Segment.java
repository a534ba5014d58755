package com.talnolio.javarebel;

/**
 * One of the 32 locks of a {@link SegmentedHashMap}, with the number of entries in the buckets it
 * owns. The count is written under the segment's own lock and read without it.
 */
final class Segment {

  volatile int count;

  int getCount() {
    return count;
  }
}
