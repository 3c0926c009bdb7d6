package com.alledex.mhsoftpcs.knox;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that MainActivity asks the user to activate before the Knox licence.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
