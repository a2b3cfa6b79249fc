/*
 * Bean filled by toObject from the InstallRules document. It holds four int day counts, one for
 * each free stage from A to D, each with a getter and setter. A new instance holds 0 in all four.
 */
package com.dordarel.nata.install;

public class FirestoreCommonInstallRules {
    private int numberOfDaysForFreeA_LightAds;
    private int numberOfDaysForFreeB_LightAdsAndWarning;
    private int numberOfDaysForFreeC_HeavyAds;
    private int numberOfDaysForFreeD_HeavyAdsAndWarning;

    /**
     * toObject matches document fields to these getter and setter pairs by bean property name, so
     * renaming a method changes which field it reads.
     */
    public int getNumberOfDaysForFreeA_LightAds() {
        return numberOfDaysForFreeA_LightAds;
    }

    public void setNumberOfDaysForFreeA_LightAds(int numberOfDaysForFreeA_LightAds) {
        this.numberOfDaysForFreeA_LightAds = numberOfDaysForFreeA_LightAds;
    }

    public int getNumberOfDaysForFreeB_LightAdsAndWarning() {
        return numberOfDaysForFreeB_LightAdsAndWarning;
    }

    public void setNumberOfDaysForFreeB_LightAdsAndWarning(int numberOfDaysForFreeB_LightAdsAndWarning) {
        this.numberOfDaysForFreeB_LightAdsAndWarning = numberOfDaysForFreeB_LightAdsAndWarning;
    }

    public int getNumberOfDaysForFreeC_HeavyAds() {
        return numberOfDaysForFreeC_HeavyAds;
    }

    public void setNumberOfDaysForFreeC_HeavyAds(int numberOfDaysForFreeC_HeavyAds) {
        this.numberOfDaysForFreeC_HeavyAds = numberOfDaysForFreeC_HeavyAds;
    }

    public int getNumberOfDaysForFreeD_HeavyAdsAndWarning() {
        return numberOfDaysForFreeD_HeavyAdsAndWarning;
    }

    public void setNumberOfDaysForFreeD_HeavyAdsAndWarning(int numberOfDaysForFreeD_HeavyAdsAndWarning) {
        this.numberOfDaysForFreeD_HeavyAdsAndWarning = numberOfDaysForFreeD_HeavyAdsAndWarning;
    }
}
