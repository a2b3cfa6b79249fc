/*
 * Plain bean holding an API key and secret, both null until set, with one getter and setter for
 * each.
 */
package com.dordarel.nata.broadcastreceiver;

public class FirestoreCommonNexmoCredentials {
    private String apiKey;
    private String apiSecret;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }
}
