/*
 * Strips one leading '>' and returns other names unchanged, skipping the base mapping.
 */
package com.talnolio.javarebel;

class UnmarkingRemapper extends NameRemapper {
    UnmarkingRemapper(int version) {
        super(version);
    }

    @Override
    public String map(String name) {
        if (name.charAt(0) == '>') {
            return name.substring(1);
        }
        return name;
    }
}
