package com.talnolio.javarebel;

/**
 * The suffixes to append to root url to get the right resource at LS.
 */
interface LicenseServerPaths {
    String licenseStatusPath = "/jrebel/license-status";
    String leasesPath = "/jrebel/leases";
    String leasePathFormat = "/jrebel/leases/%s"; //param: leaseId
    /**
     * Same as leasePathFormat. This client formats only this one, with the lease id.
     */
    String leaseByIdPath = "/jrebel/leases/%s"; //param: leaseId
    String statisticsPath = "/jrebel/statistics";
    String bulkStatisticsPath = "/agent/bulk-statistics";
    /**
     * %s receives the URL-encoded installation guid.
     */
    String rebelClientStatePath = "/api/rebel-client/state/%s"; //param: guid
    String onReactivatePath = "/agent/on-reactivate";
    String featuresPath = "/agent/features";
}
