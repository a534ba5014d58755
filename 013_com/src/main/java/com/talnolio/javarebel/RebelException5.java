package com.talnolio.javarebel;

/**
 * An exception that carries an additional detail string.
 */
public class RebelException5 extends RebelException8
{
    /** Holds the detail value */
    private final String detail;
    
    /**
     * detail is stored alongside the message and cause passed to RebelException8.
     */
    public RebelException5 (String message, String detail, Throwable t) {
        super(message, t);
        this.detail = detail;
    }
    
}
