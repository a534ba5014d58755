package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * <p>RemoteLicenseInfo class.</p>
 */
public class RemoteLicenseInfo extends LicenseInfo {
    /**
     * Shared by all instances; each construction logs one info line.
     */
    private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");
	/**
	 * Every value below is read fresh from holder.getState(), so results follow the current remote
	 * state.
	 */
	private final LicensingManager2 holder;
    
    
    /**
     * <p>Constructor for RemoteLicenseInfo.</p>
     *
     * @param holder a {@link com.talnolio.javarebel.LicensingManager2} object.
     */
    public RemoteLicenseInfo(LicensingManager2 holder) {
        super(LicenseOrigin.REMOTING);
        this.holder = holder;
        log.info("Created LicenseInfo for remote licensing.");
    }

    /** {@inheritDoc} */
    @Override
    public Calendar getValidUntil() {
        // The end date is a decimal millisecond count in a string; other text throws
        // NumberFormatException.
        String valid = getData().getValidUntil();
        if (valid != null) {
            return CalendarUtils.fromMillis(Long.parseLong(valid));
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Calendar getValidFrom() {
        // The start date is a decimal millisecond count in a string; other text throws
        // NumberFormatException.
        String from = getData().getValidFrom();
        if (from != null) {
            return CalendarUtils.fromMillis(Long.parseLong(from));
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getUid() {
        return getData().getUid();
    }

    /**
     * <p>getLicenseTypeName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getLicenseTypeName() {
        // The type reported by the remote state is preferred over this object's own type.
        LicenseType type = getOriginalType();
        if (type != null) {
            return type.toString();
        } else if (getLicenseType() == LicenseType.UNLICENSED){
            return "UNKNOWN";
        }else {
            return super.getLicenseTypeName();
        }
    }
    
    /**
     * Helper method for getting the license type reported by the remote state.
     *
     * @return a {@link org.zeroturnaround.javarebel.LicenseType} object.
     */
    public LicenseType getOriginalType() {
        String id = getData().getTypeId();
        if (id != null) {
            log.debug("getOriginalType. id = {}. This type = {}", id, getLicenseType());
            // The type id must be a decimal integer, or parseInt throws.
            return LicenseType.findById(Integer.parseInt(id));
        } else {
            // A missing type id gives UNLICENSED rather than null.
            return LicenseType.UNLICENSED;
        }        
    }

    /**
     * <p>getSourceName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getSourceName() {
        // FILE and SERVER sources are reported as such. Any other value falls back to this
        // object's own source, REMOTING.
        LicenseOrigin source = getOriginalSource();
        if (source != null) {
            return source.toString();
        } else {
            return super.getSourceName();
        }
    }

    /**
     * <p>getOrderId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    @Override
    public String getOrderId() {
        return getData().getOrderId();
    }

    /**
     * <p>getComment.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getComment() {
        return getData().getComment();
    }

    /**
     * <p>getOrganization.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getOrganization() {
        return getData().getOrganization();
    }

    /**
     * <p>getProduct.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getProduct() {
        return getData().getProduct();
    }

    /**
     * <p>getZeroId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getZeroId() {
        return getData().getZeroId();
    }

    /**
     * <p>getAccountId.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getAccountId() {
        return getData().getAccountId();
    }
    
    /**
     * Helper method for getting the license source reported by the remote state.
     *
     * @return a {@link com.talnolio.javarebel.LicenseOrigin} object.
     */
    private LicenseOrigin getOriginalSource() {
        String id = getData().getSourceId();
        if (id != null) {
            return getOriginalSourceById(Integer.parseInt(id));
        } else{
            return null;
        }
    }

    /**
     * <p>getSource2.</p>
     *
     * @return a {@link org.zeroturnaround.javarebel.LicenseSource} object.
     */
    public LicenseSource getSource2() {
        String id = getData().getSourceId();
        // A missing source id gives NONE.
        return id != null ? LicenseSource.findById(Integer.parseInt(id)) : LicenseSource.NONE;
    }
    
    private LicenseOrigin getOriginalSourceById(int id) {
        log.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
        LicenseSource source = LicenseSource.findById(id);
        switch (source) {
        case SERVER:
            return LicenseOrigin.LICENSE_SERVER;
        case FILE:
            return LicenseOrigin.LICENSE_FILE;
        default:
            return null;
        }
    }
    
    private LicenseRecord getData() {
        return holder.getState();
    }
    
}
