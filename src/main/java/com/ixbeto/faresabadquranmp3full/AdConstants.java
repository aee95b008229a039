/*
 * Holds the app's ad type constant; the private constructor keeps the class from being
 * instantiated.
 */
package com.ixbeto.faresabadquranmp3full;

final class AdConstants {

    static final int DEFAULT_AD_TYPE = 0;

    private AdConstants() {
    }
}
