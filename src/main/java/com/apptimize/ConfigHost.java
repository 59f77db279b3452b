/*
 * Holds one Properties object by reference, so later changes to it show through this holder.
 */
package com.apptimize;

import java.util.Properties;

/**
 * Properties the app may change while the SDK runs.
 */
final class ConfigHost {
    final Properties configurableProperties;

    ConfigHost(Properties configurableProperties) {
        this.configurableProperties = configurableProperties;
    }
}
