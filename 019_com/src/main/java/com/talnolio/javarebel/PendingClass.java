/*
 * Holds the name, loader and type of a class that ReloadRegistry records as pending, with identity
 * resting on the name alone.
 */
package com.talnolio.javarebel;

class PendingClass {

    private final String name;
    private final ClassLoader loader;
    private final Class type;

    public PendingClass(String name, ClassLoader loader, Class type) {
        this.name = name;
        this.loader = loader;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public Class getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // ReloadRegistry passes bare class names to pendingClasses.contains and remove, so a
        // String equal to the name is treated as a match here.
        if (o instanceof String) {
            return o.toString().equals(this.name);
        }
        if (!(o instanceof PendingClass)) {
            return false;
        }
        // Two entries match when their names hash alike, so loader and type never affect equality
        // and two records for one name fall into one set entry.
        return hashCode() == ((PendingClass) o).hashCode();
    }
}
