/*
 * Tears down the running SDK instance and, when the request's setupAgain flag is set, builds it
 * again from the same context, app key, properties, stored SDK version, device snapshot and
 * callbacks. Static attributes and any pending offline value are cleared first, even when no
 * instance exists. Rebuilding creates fresh settings, a disk-backed ResourceLoader seeded with a
 * SecureRandom, and a new SdkConfig before calling Apptimize.initialize.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;

import java.util.Properties;

/**
 * Resets the SDK state and, when requested, sets the SDK up again.
 */
class ReinitializeTask extends AbstractTask{
    final ReinitializeRequest owner;
    private static final String logMessage;

    static {
        // Decodes the obfuscated log message.
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }

    ReinitializeTask(ReinitializeRequest request) {
        owner = request;
    }

    @Override
    public void run() {

        // Cleared before the null check, so these resets happen whether or not an instance is
        // running.
        Apptimize.attributes = new HashMap<>();

        Apptimize.pendingOffline = null;

        if (Apptimize.instance == null) {
            return;
        }

        // Context and app key are captured before stop() and reused for initialize below.
        final Context context = Apptimize.instance.getContext();
        final String applicationKey = Apptimize.instance.getAppKey();

        Apptimize.instance.stop();

        if (owner.setupAgain) {
            try {
                // Apptimize.instance is dereferenced again here after stop(), so these steps rely
                // on it still being set.
                final Properties newProperties = Apptimize.instance.getProperties();
                final String currentSdkVersion = MainThreadPoster.getOrAwaitStoredValue(context, Apptimize.sdkInfo);
                final DeviceSnapshot oldDeviceSnapshot = new DeviceSnapshot(Apptimize.instance.getSnapshotData());

                // The stored SDK version and the old snapshot's data go to storeConfig before new
                // settings are built from the properties.
                Apptimize.storeConfig(context, currentSdkVersion, oldDeviceSnapshot.getData());

                final SdkSettings newSettings = Apptimize.buildSettings(newProperties);
                final DiskResourceLoader diskResourceLoader = new DiskResourceLoader(MainThreadPoster.getCacheDir(), MainThreadPoster.getFilesDir());
                final ResourceLoader resourceLoader = new ResourceLoader(newSettings, new SecureRandom(), diskResourceLoader, applicationKey, Apptimize.sdkInfo, Apptimize.network);

                final SdkConfig newDeviceData = new SdkConfig(Apptimize.sdkInfo, ApptimizeManager.getMode(newProperties));

                Apptimize.initialize(context, applicationKey, currentSdkVersion, resourceLoader, oldDeviceSnapshot, Apptimize.instance.getCallbacks(), newProperties, newDeviceData);
            } catch (ConfigException e) {
                Log.e(Apptimize.logTag, logMessage, e);
            }
        }
    }
}
