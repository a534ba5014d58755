package com.talnolio.javarebel;

/**
 * This class is used for comparing two reloadable entities.
 *
 */
public class ReloadComparator {

    /**
     * Starts true. While it stays true, every comparison here is plain reference identity.
     */
    public static volatile boolean BeforeReload = true;

    /**
     * Reference inequality check that treats versions of the same object or class as equal.
     *
     *
     * @param o0 the first object
     * @param o1 the second object
     *
     * @return <code>true</code> if the objects differ, taking "versioned" chains into account.
     */
    public static boolean ifAcmp(Object o0, Object o1) {
        // Identical references never differ, so the version-aware checks run only after a reload
        // and only for distinct references.
        if (!BeforeReload && o0 != o1) {
            if (o0 instanceof Reloadable && o1 instanceof Reloadable) {
                return !compareObject((Reloadable)o0, (Reloadable)o1);
            }
            if (o0 instanceof Class && o1 instanceof Class) {
                return !compareClass((Class)o0, (Class)o1);
            }
            // Mixed kinds, such as an object and a Class, compare by identity.
            return o0 != o1;
        } else {
            return o0 != o1;
        }
    }

    public static boolean compareObject(Reloadable o1, Reloadable o2) {
        if (!BeforeReload && o1 != o2) {
            Reloadable ro1 = o1;
            Reloadable ro2 = o2;
            // Only objects reporting _jr$iUpd compare by their _jr$gOrg origins. Other distinct
            // objects are unequal unless both are classes.
            if (o1._jr$iUpd()) {
                return compareOrigins(o1, o2);
            } else if ((Object)ro1 instanceof Class && (Object)ro2 instanceof Class) {
                return compareClass((Class)(Object)ro1, (Class)(Object)ro2);
            } else {
                return false;
            }
        } else {
            return o1 == o2;
        }
    }

    private static boolean compareOrigins(Reloadable o1, Reloadable o2) {
        return o1._jr$gOrg() == o2._jr$gOrg();
    }

    public static boolean compareClass(Class<?> cl1, Class<?> cl2) {
        if (cl1 == cl2) {
            return true;
        }
        // Classes with the same marker-free name are equal only when both have defining modules
        // and those modules are distinct but related. Otherwise identity decides.
        if (ReloadRegistry.getOriginalName(cl1).equals(ReloadRegistry.getOriginalName(cl2))) {
            Module mdl1 = ReloadRegistry.getDefiningModule(cl1);
            Module mdl2 = ReloadRegistry.getDefiningModule(cl2);
            if (mdl1 != null && mdl2 != null && mdl1 != mdl2) {
                return mdl1.sharesContainer(mdl2);
            } else {
                return cl1 == cl2;
            }
        }
        return cl1 == cl2;
    }

}
