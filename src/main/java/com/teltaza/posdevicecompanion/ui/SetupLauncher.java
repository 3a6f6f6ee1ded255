package com.teltaza.posdevicecompanion.ui;

import android.content.Context;

import com.teltaza.posdevicecompanion.admin.DeviceOwnerController;
import com.teltaza.posdevicecompanion.remote.AdbShellClient;
import com.teltaza.posdevicecompanion.remote.DeviceIdentity;
import com.teltaza.posdevicecompanion.remote.DiagnosticReporter;
import com.teltaza.posdevicecompanion.remote.DiagnosticReporter.Step;
import com.teltaza.posdevicecompanion.remote.RescueCommands;
import com.teltaza.posdevicecompanion.root.AdbBootstrap;
import com.teltaza.posdevicecompanion.root.RootShell;

import java.util.Arrays;

/**
 * Relevé des étapes de mise en service, envoyé dans la fiche d'installation.
 */
public final class SetupLauncher {

    private SetupLauncher() {
    }

    public static void update(Context context) {
        DeviceIdentity identity = new DeviceIdentity(context);
        String version = RescueCommands.posDeviceAppVersion(context);
        DiagnosticReporter.recordSetupSteps(context, Arrays.asList(
            new Step("IDENTITY", identity.isConfigured(), "deviceCode=" + identity.getDeviceCode()),
            new Step("DEVICE_OWNER", new DeviceOwnerController(context).isDeviceOwner(), null),
            new Step("ROOT", RootShell.isAvailable(), RootShell.suPath()),
            new Step("ADB", AdbBootstrap.isAdbListening(), AdbShellClient.ADBD_HOST + ":" + AdbShellClient.ADBD_PORT),
            new Step("POSDEVICEAPP_INSTALLED", version != null, version)));
        DiagnosticReporter.sendSetup(context);
    }
}
