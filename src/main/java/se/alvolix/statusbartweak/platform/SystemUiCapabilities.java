/*
 * Decides from the device manufacturer which device-specific hook paths apply, and which package
 * or process names the module handles. The manufacturer is checked once, at class initialisation.
 * Each Samsung-only switch returns that value, and the lockscreen shade switch returns its
 * negation. Package and process filtering share one exact-match list. The AOD service package is
 * accepted only on Samsung devices.
 */
package se.alvolix.statusbartweak.platform;

import android.os.Build;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/** Device-sensitive switches for Samsung One UI process and SystemUI assumptions. */
public final class SystemUiCapabilities {
    public static final String PACKAGE_SYSTEMUI = "com.android.systemui";
    public static final String PACKAGE_ANDROID = "android";
    public static final String PACKAGE_SYSTEM = "system";
    public static final String PACKAGE_SAMSUNG_AOD_SERVICE = "com.samsung.android.app.aodservice";

    /**
     * The comparison ignores case, so "Samsung" and "SAMSUNG" both count. It is computed once,
     * when the class loads.
     */
    private static final boolean SAMSUNG_ONE_UI =
            "samsung".equalsIgnoreCase(Build.MANUFACTURER);

    private SystemUiCapabilities() {
    }

    public static boolean isSamsungOneUi() {
        return SAMSUNG_ONE_UI;
    }

    public static boolean supportsLockscreenShadeWindowRoot() {
        return !isSamsungOneUi();
    }

    public static boolean supportsSamsungAodServiceProcess() {
        return isSamsungOneUi();
    }

    public static boolean supportsSamsungAodMiscControllers() {
        return isSamsungOneUi();
    }

    public static boolean supportsSamsungStatusChipHooks() {
        return isSamsungOneUi();
    }

    public static boolean supportsSamsungNotificationDisplayStyles() {
        return isSamsungOneUi();
    }

    public static boolean isSystemUiPackageName(String packageName) {
        return PACKAGE_SYSTEMUI.equals(packageName);
    }

    public static boolean isHandledPackageName(String packageName) {
        // Matches are exact and case-sensitive, and a null name returns false because equals is
        // called on the constants. For example, com.samsung.android.app.aodservice is rejected on
        // a non-Samsung device and accepted on a Samsung one.
        return PACKAGE_SYSTEMUI.equals(packageName)
                || PACKAGE_ANDROID.equals(packageName)
                || PACKAGE_SYSTEM.equals(packageName)
                || (supportsSamsungAodServiceProcess()
                        && PACKAGE_SAMSUNG_AOD_SERVICE.equals(packageName));
    }

    public static boolean isHandledProcessName(String processName) {
        // This reuses package matching, so only a process name identical to a handled package name
        // qualifies.
        return isHandledPackageName(processName);
    }

    /**
     * True only on non-One UI devices when
     * {@link se.alvolix.statusbartweak.shell.settings.SbtSettings#debugExperimentalAodStatusbarRoot}
     * is enabled.
     */
    public static boolean supportsExperimentalGenericAodStatusbarRoot(SbtSettings settings) {
        // A null settings object gives false instead of throwing.
        return !isSamsungOneUi()
                && settings != null
                && settings.debugExperimentalAodStatusbarRoot;
    }

    public static boolean treatsUnknownAodNotificationStyleAsIcons(SbtSettings settings) {
        // This shares the experimental root switch, so the two always turn on and off together.
        return supportsExperimentalGenericAodStatusbarRoot(settings);
    }
}
