/*
 * Package-private callback interface whose only operation is a no-argument remove.
 */
package org.zeroturnaround.javarebel.integration.util;

interface WeakUtil$RemovableListener
{
    void remove();
}
