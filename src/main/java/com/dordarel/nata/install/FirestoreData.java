/*
 * Immutable bundle of the three documents InstallCheckerFirestore reads, passed to
 * FirestoreDataListener in one call. Only this package can build it, through the package-private
 * constructor, and the final fields have no setters.
 */
package com.dordarel.nata.install;

public class FirestoreData {
    private final FirestoreCommonInstallRules commonInstallRules;
    private final FirestoreUserData userData;
    private final FirestoreInstallInfo installInfo;

    FirestoreData(FirestoreCommonInstallRules commonInstallRules, FirestoreUserData userData, FirestoreInstallInfo installInfo) {
        this.commonInstallRules = commonInstallRules;
        this.userData = userData;
        this.installInfo = installInfo;
    }

    public FirestoreCommonInstallRules getCommonInstallRules() {
        return commonInstallRules;
    }

    public FirestoreUserData getUserData() {
        return userData;
    }

    public FirestoreInstallInfo getInstallInfo() {
        return installInfo;
    }
}
