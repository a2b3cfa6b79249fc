/*
 * Backup destinations with fixed integer codes; parse maps a numeric string back to its constant.
 */
package com.dordarel.nata.dbbackup;

public enum  NataDBBackupType {
    NONE(0),
    GOOGLE_DRIVE(1),
    EXTERNAL_DRIVE(2)
    ;

    private int val;

    NataDBBackupType(int val) {
        this.val = val;
    }

    /**
     * Returns NONE for null, non-numeric or unknown input; for example "2" gives EXTERNAL_DRIVE,
     * while "7" or "x" gives NONE.
     */
    public static NataDBBackupType parse(String textVal) {
        if (textVal != null) {
            try {
                final int val = Integer.parseInt(textVal);
                for (NataDBBackupType nataDBBackupType : values()) {
                    if (nataDBBackupType.val == val) {
                        return nataDBBackupType;
                    }
                }
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return NONE;
    }

    public int getValue() {
        return val;
    }
}
