package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * Extends Serializable, so every field an implementation keeps must be serializable. Calendar,
 * File and URI all are.
 */
public interface Licensing$SDKLicenseInfo extends Serializable {

    /**
     * Display names indexed by license type, so LICENSES[LICENSE_TYPE_EVAL] is "Evaluation". The
     * order and length must match the LICENSE_TYPE_ constants 0 to 5.
     */
    public static final String[] LICENSES = new String[] {
        "None", "myJRebel", "License server 1", "License server 2", "License file", "Evaluation"
    };

    /**
     * These values double as indexes into LICENSES. A new type needs its name appended to LICENSES
     * at the same position.
     */
    public static final int LICENSE_TYPE_NONE = 0;
    public static final int LICENSE_TYPE_MYJREBEL = 1;
    public static final int LICENSE_TYPE_LSERVER1 = 2;
    public static final int LICENSE_TYPE_LSERVER2 = 3;
    public static final int LICENSE_TYPE_FILE = 4;
    public static final int LICENSE_TYPE_EVAL = 5;

    /**
     * Returns type of license
     * @return  One of following values:
     *          <ul>
     *              <li>{@link #LICENSE_TYPE_NONE}</li>
     *              <li>{@link #LICENSE_TYPE_MYJREBEL}</li>
     *              <li>{@link #LICENSE_TYPE_LSERVER1}</li>
     *              <li>{@link #LICENSE_TYPE_LSERVER2}</li>
     *              <li>{@link #LICENSE_TYPE_FILE}</li>
     *              <li>{@link #LICENSE_TYPE_EVAL}</li>
     *          </ul>
     */
    int getLicenseType();
    
    /**
     * Checks if the license is currently valid.
     * @return  if false, then check the return value of {@link #getValidUntil()}
     */
    boolean isValid();
    
    /**
     * Checks when the license is valid from.
     * @return  valid from, null if not known
     */
    Calendar getValidFrom();
    
    /**
     * Checks when the license is valid until.
     * @return  valid until, null if not known
     */
    Calendar getValidUntil();
    
    
    /**
     * Returns name of the licensee
     * @return  username
     */ 
    String getLicenseeName();
    
    /**
     * Returns organization name of the licensee
     * @return  organization name
     */
    String getLicenseeOrganization();
    
    /**
     * Returns additional info of the licensee
     * @return  arbitrary information 
     */
    String getAdditionalInfo();
    
    /**
     * Returns licensee e-mail address
     * @return  e-mail address
     */
    String getEMail();

    /**
     * Returns true if the license is an offline lease.
     * @return  true if lease, false if normal license
     */
    boolean isOfflineLease();
    
    /**
     * Returns the path to the license resource
     * @return  URI of previously active license resource or <code>null</code> if no license info
     */
    URI getLicenseLocation();
    
    /**
     * Returns the path to the license file
     * @return  path to the previously activated license file or <code>null</code> if no file was activated
     */
    File getLicenseFile();

    /**
     * Returns back the error message
     * @return  error message or <code>null</code> if licensing was successful 
     */
    String getErrorMessage();

    public String getUid();
}
