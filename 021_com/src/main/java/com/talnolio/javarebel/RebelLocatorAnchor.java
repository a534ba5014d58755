package com.talnolio.javarebel;

/**
 * Stands for the RebelLocator$$&lt;n&gt; classes that {@link RebelRuntime} generates: those have no
 * class file of their own, so the URL of this class's file is reported for them.
 */
final class RebelLocatorAnchor {

    private RebelLocatorAnchor() {
    }
}
