package com.teltaza.posdevicecompanion.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Composant d'administration du companion, désigné Device Owner au provisioning.
 */
public class DeviceOwnerReceiver extends DeviceAdminReceiver {
}
