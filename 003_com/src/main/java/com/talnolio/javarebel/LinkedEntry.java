/*
 * Node of a singly linked chain holding a hash, a Label and the next node.
 */
package com.talnolio.javarebel;

class LinkedEntry
{

    int hash;
    Label item;
    LinkedEntry next;

    LinkedEntry()
    {
    }
}
