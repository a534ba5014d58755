/*
 * Prefixes '>' to each name the base remapper returns, so ClassRemapper passes it through.
 */
package com.talnolio.javarebel;

class MarkingRemapper extends NameRemapper {
    MarkingRemapper(int version) {
        super(version);
    }

    @Override
    public String map(String name) {
        return '>' + super.map(name);
    }
}
