/*
 * Builds LicenseInfo objects from two inputs. Parsed license-file properties become a
 * FileLicenseInfo, and server data becomes a ServerLicenseInfo. Each path copies its fields,
 * settles the validity dates, and returns the object through setValid, which marks it valid and
 * returns the same instance.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * <p>LicenseInfoFactory class.</p>
 */
public class LicenseInfoFactory {

    /**
     * <p>createFromProperties.</p>
     *
     * @param props a {@link com.talnolio.javarebel.LicenseProperties} object.
     * @param licensingFile a {@link java.io.File} object.
     * @return a {@link com.talnolio.javarebel.LicenseInfo} object.
     */
    public static LicenseInfo createFromProperties(LicenseProperties props, File licensingFile) {
        FileLicenseInfo licenseInfo = new FileLicenseInfo();
        licenseInfo.setName(props.getName());
        licenseInfo.setFirstName(props.getFirstName());
        licenseInfo.setLastName(props.getLastName());
        licenseInfo.setOrganization(props.getOrganization());
        licenseInfo.setComment(props.getComment());
        licenseInfo.setEmail(props.getEmail());
        licenseInfo.setUid(props.getUid());
        licenseInfo.setLicenseType(props.getLicenseType());
        licenseInfo.setSeats(props.getSeats());

        // without a version field the default format version is used
        String version = props.getVersion();
        // A missing version becomes "1.x", which FileLicenseInfo.isModernFormat reports as not
        // modern.
        if (version == null) {
            version = LicenseProperties.DEFAULT_FORMAT_VERSION;
        }
        licenseInfo.setVersion(version);

        licenseInfo.setOrderId(props.getOrderId());

        licenseInfo.setZeroId(props.getZeroId());
        licenseInfo.setAccountId(props.getAccountId());
        licenseInfo.setTags(props.getTags());

        licenseInfo.setProperties(props);

        // FULL licenses skip this block and keep null dates, so isPerpetualFileLicense is true for
        // them and the printers show no validity dates.
        if (LicenseType.FULL != props.getLicenseType()) {
            // -1 comes from legacy properties that are not an evaluation or have an override, and
            // from V2 properties with no "validDays" entry.
            if (props.getValidDays() == -1) {
                // dedicated licenses get one day of tolerance at both ends
                int tolerance = LicenseType.DEDICATED.equals(props.getLicenseType()) ? 1 : 0;
                // With tolerance 1, the start moves one day earlier and the end one day later.
                // With 0, both are passed to addDays unchanged.
                licenseInfo.setValidFrom(CalendarHelper.addDays(
                        props.getValidFrom(), -1 * tolerance));
                licenseInfo.setValidUntil(CalendarHelper.addDays(
                        props.getValidUntil(), 1 * tolerance));
            } else {
                // in this case we have a evaluation-period
                licenseInfo.setValidFrom(ActivationManager.getInstance().getPeriod().getStart());
                licenseInfo.setValidUntil(ActivationManager.getInstance().getPeriod().getEnd());
            }
        }
        // No validator is set on this path, so hasValidator is false on the returned object unless
        // a caller adds one later.
        licenseInfo.setLicenseFile(licensingFile);
        return licenseInfo.setValid();
    }

    /**
     * <p>createFromServerData.</p>
     *
     * @param data a {@link com.talnolio.javarebel.LicenseDto} object.
     * @return a {@link com.talnolio.javarebel.LicenseInfo} object.
     */
    public static LicenseInfo createFromServerData(LicenseDto data) {
    	ServerLicenseInfo licenseInfo = new ServerLicenseInfo();
    	// Only the evaluation flag picks the type, so a server license is either EVALUATION or
    	// ENTERPRISE.
    	licenseInfo.setLicenseType(data.isEvaluationLicense() ? LicenseType.EVALUATION : LicenseType.ENTERPRISE);
    	
    	licenseInfo.setValidFrom(data.getValidFrom());
    	licenseInfo.setValidUntil(data.getValidUntil());
    	
    	// The DTO's license-validity dates fill the support fields, and its support-validity dates
    	// fill the renewal and last-check fields. Code that reads either side relies on this
    	// pairing.
    	licenseInfo.setSupportFrom(data.getLicenseValidFrom());
    	licenseInfo.setSupportUntil(data.getLicenseValidUntil());
    	
    	licenseInfo.setRenewalDate(data.getSupportValidFrom());
    	licenseInfo.setLastCheckDate(data.getSupportValidUntil());
    	
    	licenseInfo.setLimited(data.isOffline());
    	licenseInfo.setOrderId(StringUtils.trimToNull(data.getProductId()));
    	
    	// The comment, email, tags, products, zero id and server id fields carry server-side
    	// values, so their getters do not hold what the names suggest for this origin.
    	licenseInfo.setComment(data.getServerGuid());
    	licenseInfo.setEmail(data.getServerVersion());
    	
    	licenseInfo.setTags(data.getZeroIds());
    	licenseInfo.setProducts(data.getExtraIds());
    	licenseInfo.setZeroId(data.getSeatPoolType());
    	licenseInfo.setEvaluation(data.isEvaluationLicense());
    	licenseInfo.setServerId(data.getOwnerName());
    	
        return licenseInfo.setValid();
    }

}
