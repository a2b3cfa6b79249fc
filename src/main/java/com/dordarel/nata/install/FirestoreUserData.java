/*
 * Bean for a user document; email stays null when the document is missing.
 */
package com.dordarel.nata.install;

public class FirestoreUserData {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
