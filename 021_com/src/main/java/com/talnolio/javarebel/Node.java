/*
 * Singly linked list entry pairing a bytecode offset with a Label, chained through next.
 */
package com.talnolio.javarebel;

final class Node
{
    int offset;
    Label label;
    Node next;
}
