package com.google.android.gms.ads;

/*
 * Stand-in for AdMob's AdRequest: an ad request with no targeting, made by AdRequest.Builder.
 * AdView in this package loads nothing with it.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
