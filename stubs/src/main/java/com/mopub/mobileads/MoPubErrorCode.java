// Stand-in for the MoPub ads SDK's error codes: no ad network is reached, so every request ends in NO_FILL.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
