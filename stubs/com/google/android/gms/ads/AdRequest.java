// Stand-in for the ad service (Google Mobile Ads): a request that carries nothing to a server.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The agent string is ignored in this stub, unlike the real builder, which sets it on the
         * request.
         */
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
