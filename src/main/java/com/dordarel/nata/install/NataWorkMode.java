/*
 * Work modes an install can be in, persisted by constant name.
 */
package com.dordarel.nata.install;

public enum NataWorkMode {
    LICENCED,
    INIT,
    FREE_LIGHT_ADS,
    FREE_LIGHT_ADS_AND_WARNING,
    FREE_HEAVY_ADS,
    FREE_HEAVY_ADS_AND_WARNING,
    BLOCKED;
}
