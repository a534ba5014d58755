package com.talnolio.javarebel.profile;

/**
 * Application integration that a profile may supply (BaseProfile.getInternalApplicationIntegration,
 * null by default). Nothing calls a member of it.
 */
public interface InternalApplicationIntegration {
}
