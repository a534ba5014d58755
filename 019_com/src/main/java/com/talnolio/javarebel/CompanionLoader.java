package com.talnolio.javarebel;

/**
 * This class is used for loading the ignored/companion classes.
 *
 */
public class CompanionLoader {

    /**
     * Loading here means redefining the given class through ClassDefiner.
     */
    public static void loadCompanionClass(Class<?> clazz) {
        ClassDefiner.redefineClass(clazz);
    }

}
