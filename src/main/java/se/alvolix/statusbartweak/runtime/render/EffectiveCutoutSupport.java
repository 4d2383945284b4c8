/*
 * Returns a root view's middle display cutout, or null when its camera resolves to the
 * "under_display" type and the matching setting asks to ignore such cameras. The camera type is
 * resolved through ClockCameraTypeSupport and cached per root in a weak map, together with a hash
 * of the root size, the cutout rectangle and the type overrides, so the lookup reruns only when
 * that hash changes. Layout callers and clock callers read separate settings flags.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.shell.settings.ClockCameraTypeSupport;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class EffectiveCutoutSupport {
    /**
     * Weak keys let a detached root be collected together with its cache entry.
     */
    private static final WeakHashMap<View, CameraTypeCache> CAMERA_TYPE_BY_ROOT =
            new WeakHashMap<>();

    private EffectiveCutoutSupport() {}

    static Rect middleCutout(View root, SbtSettings settings, boolean ignoreUnderDisplayCameras) {
        Rect cutout = ViewGeometry.middleCutout(root);
        // When there is no cutout or the flag is off, no camera lookup is done.
        if (cutout == null || !ignoreUnderDisplayCameras) {
            return cutout;
        }
        return "under_display".equals(
                effectiveCameraType(root, cutout, settings)) ? null : cutout;
    }

    static Rect layoutMiddleCutout(View root, SbtSettings settings) {
        // Null settings make the flag false, so the cutout is returned as measured.
        return middleCutout(root, settings,
                settings != null && settings.layoutIgnoreUnderDisplayCameras);
    }

    static Rect clockMiddleCutout(View root, SbtSettings settings) {
        return middleCutout(root, settings,
                settings != null && settings.clockIgnoreUnderDisplayCameras);
    }

    private static String effectiveCameraType(
            View root,
            Rect measuredCutout,
            SbtSettings settings) {
        int signature = cameraTypeSignature(root, measuredCutout, settings);
        CameraTypeCache cached = CAMERA_TYPE_BY_ROOT.get(root);
        // A cached type is reused only while the signature is unchanged.
        if (cached != null && cached.signature == signature) {
            return cached.effectiveType;
        }
        DisplayCutout cutout = null;
        WindowInsets insets = root != null ? root.getRootWindowInsets() : null;
        if (insets != null) {
            cutout = insets.getDisplayCutout();
        }
        ClockCameraTypeSupport.CameraInfo info =
                ClockCameraTypeSupport.resolveCameraInfo(root, cutout, settings);
        // Debug state is published only on a fresh resolution, not on cache hits.
        if (root != null) {
            SbtSettings.setClockCameraDebugState(
                    root.getContext(), info.cameraId, info.automaticType, info.effectiveType);
        }
        // WeakHashMap accepts a null key, so a null root is cached as well.
        CAMERA_TYPE_BY_ROOT.put(
                root, new CameraTypeCache(signature, info.effectiveType));
        return info.effectiveType;
    }

    private static int cameraTypeSignature(
            View root,
            Rect measuredCutout,
            SbtSettings settings) {
        // A null root or a null cutout adds zeros in place of its sizes, and null settings add a
        // null for the overrides.
        return Objects.hash(
                root != null ? root.getWidth() : 0,
                root != null ? root.getHeight() : 0,
                measuredCutout != null ? measuredCutout.left : 0,
                measuredCutout != null ? measuredCutout.top : 0,
                measuredCutout != null ? measuredCutout.right : 0,
                measuredCutout != null ? measuredCutout.bottom : 0,
                settings != null ? settings.clockCameraTypeOverrides : null);
    }

    private static final class CameraTypeCache {
        final int signature;
        final String effectiveType;

        CameraTypeCache(int signature, String effectiveType) {
            this.signature = signature;
            this.effectiveType = effectiveType;
        }
    }
}
