/*
 * Reports whether contacts-read and external-storage-write permissions are currently granted; the
 * checks only query the state and never ask the user.
 */
package com.dordarel.nata.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class NataPermissions
{
    public static boolean contactsIsReadPermitted(Context context)
    {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean extStorageIsWritePermitted(Context context)
    {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }
}
