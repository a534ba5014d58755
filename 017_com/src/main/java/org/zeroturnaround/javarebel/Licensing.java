package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Licensing API for JavaRebel which allows to activate/validate licenses and query licensing information.
 */
public interface Licensing {
    
    /**
     * Operation returned success
     */
    public static final int API_CODE_OK = 0;

    /**
     * General exception occurred
     */
    public static final int API_CODE_GENERAL_EXCEPTION = 1;
    
    /**
     * {@link Licensing$ActivationException} occurred
     */
    public static final int API_CODE_LICENSING_EXCEPTION = 2;
    
    /**
     * Returns true when LiveRebel can be enabled
     * @return  true if so, false otherwise
     */
    boolean isLiveRebelEnabled();
    
    /**
     * Checks if the JavaRebel was started as Enterprise/Developer or Standard edition.
     * @return  true or false
     */
    boolean isEnterprise();
    
    /**
     * Returns information about the active license. If no license is set, the LICENSE_TYPE_NONE will be returned. 
     * @return  information about the active license or <code>null</code>
     */
    Licensing$SDKLicenseInfo getLicenseInfo();
    
    /**
     * Returns information about the current activated license or <code>null</code> if no license in place.
     * @throws Licensing$ExpiredLicenseException if the current license has expired
     */
    Licensing$SDKLicenseInfo getCurrentLicense() throws Licensing$ExpiredLicenseException;
    
    /**
     * Delivers the queued activation message.
     */
    void deliverQueuedActivationMessage();
                
    /**
     * Activates JavaRebel from the given key.
     * @param key            License key
     * @return               SDKLicenseInfo
     * @throws Licensing$ActivationException if key is invalid or licensing failed
     * @throws Licensing$ExpiredLicenseException if the license is expired
     */
    Licensing$SDKLicenseInfo activateFromKey(String key) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;
    
    /**
     * Activates JavaRebel from the given file.
     * @param file           License file
     * @return               SDKLicenseInfo
     * @throws Licensing$ActivationException if file is invalid or licensing failed
     * @throws Licensing$ExpiredLicenseException if the license is expired
     */
    Licensing$SDKLicenseInfo activateFromFile(File file) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

    /**
     * Validates JavaRebel using the given key.
     * @param key          License key
     * @throws Licensing$ActivationException if key is invalid or licensing failed
     * @throws Licensing$ExpiredLicenseException if the license is expired
     */
    Licensing$SDKLicenseInfo validateFromKey(String key) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;
    
    /**
     * Validates JavaRebel using the given file.
     * @param file          License file
     * @throws Licensing$ActivationException if file is invalid or licensing failed
     * @throws Licensing$ExpiredLicenseException if the license is expired
     */
    Licensing$SDKLicenseInfo validateFromFile(File file) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;
    
    /**
     * Tries to go online.
     * @throws Licensing$ActivationException
     */
    void goOnline() throws Licensing$ActivationException;
    
    /**
     * Tells the server that the computer is going offline.
     * @throws Licensing$ActivationException
     * @param secondsOffline number of seconds the offline connection should be granted
     */
    void goOffline(int secondsOffline) throws Licensing$ActivationException;
    
    /**
     * Reserves a license seat.
     * @throws Licensing$ActivationException if not licensed
     */
    void reserveSeat() throws Licensing$ActivationException;
}
