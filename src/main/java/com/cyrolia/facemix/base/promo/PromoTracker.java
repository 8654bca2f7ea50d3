/*
 * Contract for reporting one click with its channel, subtitle and link.
 */
package com.cyrolia.facemix.base.promo;

public interface PromoTracker {
    void trackClick(String channel, String subtitle, String link);
}
