package com.talnolio.javarebel;

/**
 * A NameFilter that returns every name unchanged. The constructor is private, so use the shared
 * INSTANCE.
 */
class IdentityTransform implements NameFilter {

    public static final NameFilter INSTANCE = new IdentityTransform();

    private IdentityTransform() {
    }

    public String transform(String name) {
        return name;
    }
}
