// Stand-in for Facebook Audience Network (no ad network here): what every ad is.
package com.facebook.ads;

public interface Ad {
}
