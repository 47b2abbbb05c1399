// Stand-in for Facebook Audience Network (no ad network here): banner sizes.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
