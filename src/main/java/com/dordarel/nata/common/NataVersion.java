/*
 * Parses a dotted version string into up to four integer parts, a missing part counting as 0, and
 * compares versions part by part.
 */
package com.dordarel.nata.common;

import com.google.common.base.Strings;

class NataVersion {
    private static final String DELIMITER = ".";
    private int major = 0;
    private int minor = 0;
    private int maintenance = 0;
    private int build = 0;

    NataVersion(String version) {
        if (Strings.isNullOrEmpty(version)) {
            return;
        }

        String[] versionValues = version.split("\\.");

        if (versionValues.length > 0) {
            major = Integer.parseInt(versionValues[0]);
        }

        if (versionValues.length > 1) {
            minor = Integer.parseInt(versionValues[1]);
        }

        if (versionValues.length > 2) {
            maintenance = Integer.parseInt(versionValues[2]);
        }

        if (versionValues.length > 3) {
            build = Integer.parseInt(versionValues[3]);
        }
    }

    /**
     * Strictly greater: compares major, then minor, maintenance and build, moving on only on ties;
     * e.g. 1.2.3 against 1.2.10 reaches maintenance and returns false, and equal versions return
     * false.
     */
    boolean isGreaterThen(NataVersion otherVersion) {
        if (major > otherVersion.major) {
            return true;
        }

        if (major == otherVersion.major) {
            if (minor > otherVersion.minor) {
                return true;
            }

            if (minor == otherVersion.minor) {
                if (maintenance > otherVersion.maintenance) {
                    return true;
                }

                if (maintenance == otherVersion.maintenance) {
                    return build > otherVersion.build;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return major + DELIMITER + minor + DELIMITER + maintenance + DELIMITER + build;
    }
}
