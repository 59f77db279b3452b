/*
 * Reports developer mode from the hook registry's restricted-device check, while the
 * possible-developer-mode flag is just the value fixed at construction.
 */
package com.apptimize;

final class DeveloperModeChecker implements DeveloperModeSource {
	private final boolean mightBeDeveloperMode;

	DeveloperModeChecker(boolean mightBeDeveloperMode) {
		this.mightBeDeveloperMode = mightBeDeveloperMode;
	}

	@Override
	public boolean isDeveloperModeEnabled() {
		return HookRegistry.isRestrictedDevice();
	}

	@Override
	public boolean mightBeDeveloperMode() {
		return mightBeDeveloperMode;
	}
}
