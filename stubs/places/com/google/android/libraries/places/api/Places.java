// Stand-in for Google's com.google.android.libraries.places.api.Places (the Places SDK is not served):
// initialize() only checks that it is given a non-empty API key.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        // Context is ignored and nothing is set up, unlike the SDK.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API Key must not be null or empty.");
        }
    }
}
