package com.talnolio.javarebel;

/**
 * <p>LicenseOrigin enum.</p>
 */
public enum LicenseOrigin {

    /**
     * getSourceName reports the constant name; the lower-case value is available only through
     * getValue.
     */
    LICENSE_FILE("license_file"), LICENSE_SERVER("license_server"), REMOTING("remoting");

    String value;

    /**
     * <p>Constructor for LicenseOrigin.</p>
     *
     * @param value a {@link java.lang.String} object.
     */
    LicenseOrigin(String value) {
        this.value = value;
    }

    /**
     * <p>Getter for the field <code>value</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getValue() {
        return value;
    }
}
