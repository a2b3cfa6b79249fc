/*
 * Bean for an Installs document: android id, install time in milliseconds and a licenced flag. It
 * is created from the local install time on the first read, and updateLicenced later sets the
 * flag.
 */
package com.dordarel.nata.install;

public class FirestoreInstallInfo {
    private String userAndroidId;
    private long installTimeMillis;
    private boolean licenced;

    public String getUserAndroidId() {
        return userAndroidId;
    }

    public void setUserAndroidId(String userAndroidId) {
        this.userAndroidId = userAndroidId;
    }

    public long getInstallTimeMillis() {
        return installTimeMillis;
    }

    public void setInstallTimeMillis(long installTimeMillis) {
        this.installTimeMillis = installTimeMillis;
    }

    public boolean isLicenced() {
        return licenced;
    }

    public void setLicenced(boolean licenced) {
        this.licenced = licenced;
    }
}
