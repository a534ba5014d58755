package com.talnolio.javarebel;

/**
 * Checks a license. If something is 
 * invalid then, exception should be thrown. 
 *
 */
public interface LicenseChecker {
    
    /**
     * Checks may add messages to the license. Any failure should throw exception.
     * @param license
     * @throws LicenseException 
     */
    void check(License license) throws LicenseException;

}
