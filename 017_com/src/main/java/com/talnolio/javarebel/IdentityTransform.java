/*
 * Singleton NameMapper that returns each name unchanged; the private constructor leaves INSTANCE
 * as the only instance.
 */
package com.talnolio.javarebel;

class IdentityTransform implements NameMapper {

    public static final NameMapper INSTANCE = new IdentityTransform();

    private IdentityTransform() {
    }

    public String map(String name) {
        return name;
    }
}
