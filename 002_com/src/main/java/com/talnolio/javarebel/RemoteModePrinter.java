package com.talnolio.javarebel;

/**
 * Describes to user that JRebel started in remote server mode.
 */
public class RemoteModePrinter extends LicenseReport {

    /**
     * <p>Constructor for RemoteModePrinter.</p>
     *
     * @param remoteLicenseInfo a {@link com.talnolio.javarebel.RemoteLicenseInfo} object.
     */
    public RemoteModePrinter(RemoteLicenseInfo remoteLicenseInfo) {
    }

    /** {@inheritDoc} */
    @Override
    protected void fill() {
        // Only the remote-mode notice is printed; no license details appear.
        addBlankLine();
        addLine("JRebel started in remote server mode.");
    }
}
