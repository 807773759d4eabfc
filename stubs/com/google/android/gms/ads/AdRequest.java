// Stand-in for the ad service's AdRequest (not the real ad SDK): a plain request, with a builder
// that accepts test devices; no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
