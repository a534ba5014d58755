package org.zeroturnaround.javarebel;

/**
 * Statistics APIs for JavaRebel which allow to query historical data
 * stored locally with JavaRebel.
 */
public interface Statistics {
    
    /**
     * Returns the redeploy length in seconds.
     */
    public float redeployLengthInSeconds();
        
    /**
     * Returns how many times JavaRebel reloaded classes within the last 30 days.
     */
    public int redeployCountLast30Days();
    
    /**
     * Returns how many times JavaRebel reloaded classes within the last 365 days.
     */
    public int redeployCountLast365Days();
    
    /**
     * Returns historical data length in days.
     */
    public int historyLengthInDays();

    /**
     * Reports an error
     */
    public void reportError(Throwable exception, String area, String description);
    
    /**
     * Reports a used container
     */
    public void reportUsedContainer(String servername, String version);
    
    /**
     * Returns used containers
     */
    public String[][] getUsedContainers();
    
    /**
     * Clears used containers
     */
    public void clearUsedContainers();
}
