/*
 * Name, access and descriptor of a field or method, which SerialVersionUidAdapter sorts and writes
 * out before hashing.
 */
package com.talnolio.javarebel;

class MemberSignature
    implements Comparable
{
    final String name;

    final int access;

    final String descriptor;

    MemberSignature(String name, int access, String descriptor) {
        this.name = name;
        this.access = access;
        this.descriptor = descriptor;
    }

    /**
     * Orders by name, then by descriptor; access is ignored, so two members differing only in
     * access compare as equal.
     */
    public int compareSignature(MemberSignature other) {
        int cmp = name.compareTo(other.name);
        if (cmp == 0) {
            cmp = descriptor.compareTo(other.descriptor);
        }
        return cmp;
    }

    public int compareTo(Object o) {
        return compareSignature((MemberSignature) o);
    }
}
