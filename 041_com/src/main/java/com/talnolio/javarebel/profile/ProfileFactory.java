/*
 * Builds one Profile by reflection during class initialisation and returns that same instance to
 * every getProfile caller.
 */
package com.talnolio.javarebel.profile;

public class ProfileFactory {

    /**
     * A failure here escapes the static initialiser, so ProfileFactory itself becomes unusable.
     */
    private static final Profile profile = createDefaultProfile();

    private static Profile createDefaultProfile() {
        return instantiate("com.talnolio.javarebel.profile.JRebelProfile", "JRebelProfile");
    }

    private static Profile instantiate(String className, String profileName) {
        try {
            // Requires a public no-argument constructor; a failed cast is also wrapped.
            return (Profile) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Could not initialize " + profileName, e);
        }
    }

    public static Profile getProfile() {
        return profile;
    }
}
