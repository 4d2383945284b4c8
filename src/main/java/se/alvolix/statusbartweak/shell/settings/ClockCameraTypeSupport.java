/*
 * Determines whether the camera cutout near the status bar clock is treated as a blocking cutout
 * or an under-display camera, and lets the user override that choice per camera. resolveCameraInfo
 * gathers rotation, root size and two setting values, then drives SystemUI's own cutout classes
 * through reflection to learn the cutout type and exclusion area. finalizeCameraInfo turns those
 * readings into a hashed camera id, an automatic type and an effective type that honours any
 * stored override. Overrides persist in SharedPreferences as a string set of id, separator, type
 * entries. The reflection helpers match constructors, methods and fields by runtime argument types
 * and search superclasses.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Settings-side helpers for clock camera-pocket blocking/UDC behavior.
 */
public final class ClockCameraTypeSupport {

    /**
     * Type values stored in overrides and CameraInfo; any other string normalizes to
     * TYPE_BLOCKING.
     */
    public static final String TYPE_BLOCKING = "blocking";
    public static final String TYPE_UDC = "under_display";

    /**
     * Separator between camera id and type in an encoded override; it cannot occur in ids from
     * buildCameraId, which hold only 'cam_' and hex digits.
     */
    private static final char ENTRY_SEPARATOR = '\u001F';

    private ClockCameraTypeSupport() {
    }

    /**
     * Result of resolveCameraInfo. Integer.MIN_VALUE marks a reading that was not obtained;
     * automaticType comes from detection, and effectiveType replaces it with the stored type when
     * overridden is true.
     */
    public static final class CameraInfo {
        public String cameraId;
        public int semDisplayDeviceType = Integer.MIN_VALUE;
        public int fillUdcDisplayCutout = Integer.MIN_VALUE;
        public boolean isUdcMainDisplay;
        public String cutoutType;
        public String cutoutString;
        public Rect excludeRect;
        public int rootWidth = Integer.MIN_VALUE;
        public int rootHeight = Integer.MIN_VALUE;
        public int rotation = Integer.MIN_VALUE;
        public String automaticType = TYPE_BLOCKING;
        public String effectiveType = TYPE_BLOCKING;
        public boolean overridden;
    }

    /**
     * Anything other than exactly TYPE_UDC, null included, maps to TYPE_BLOCKING.
     */
    public static String normalizeType(String value) {
        return TYPE_UDC.equals(value) ? TYPE_UDC : TYPE_BLOCKING;
    }

    public static String oppositeType(String value) {
        return TYPE_UDC.equals(normalizeType(value)) ? TYPE_BLOCKING : TYPE_UDC;
    }

    public static String formatType(String value) {
        return TYPE_UDC.equals(normalizeType(value)) ? "under-display camera" : "blocking cutout";
    }

    /**
     * Hashes display type, root size, rotation and cutout strings, so the same cutout seen at
     * another rotation or root size yields a different id and needs its own override. Null strings
     * hash the same as empty ones.
     */
    private static String buildCameraId(
            int semDisplayDeviceType,
            int rootWidth,
            int rootHeight,
            int rotation,
            String cutoutType,
            String cutoutString) {
        String signature = semDisplayDeviceType
                + "|" + rootWidth
                + "x" + rootHeight
                + "|" + rotation
                + "|" + safe(cutoutType)
                + "|" + safe(cutoutString);
        return "cam_" + shortSha1(signature);
    }

    /**
     * A null anchor returns the bare defaults without finalizing, so cameraId stays null; a null
     * context still finalizes, giving an id built from MIN_VALUE readings.
     */
    public static CameraInfo resolveCameraInfo(View anchor, DisplayCutout cutout, SbtSettings settings) {
        CameraInfo info = new CameraInfo();
        if (anchor == null) {
            return info;
        }

        Context context = anchor.getContext();
        if (context == null) {
            finalizeCameraInfo(info, settings);
            return info;
        }

        Display display = anchor.getDisplay();
        if (display != null) {
            info.rotation = display.getRotation();
        }

        int rootWidth = anchor.getWidth();
        // A view not yet laid out reports 0, so the root view's size is tried instead; the value
        // may still end up 0.
        if (rootWidth <= 0 && anchor.getRootView() != null) {
            rootWidth = anchor.getRootView().getWidth();
        }
        info.rootWidth = rootWidth;

        int rootHeight = anchor.getHeight();
        if (rootHeight <= 0 && anchor.getRootView() != null) {
            rootHeight = anchor.getRootView().getHeight();
        }
        info.rootHeight = rootHeight;

        // Both reads return Integer.MIN_VALUE on failure, while a missing global key reads as 0.
        info.semDisplayDeviceType = readSemDisplayDeviceType(context);
        info.fillUdcDisplayCutout = readGlobalInt(context, "fill_udc_display_cutout");

        Object displayLifecycle = resolveDisplayLifecycle(context);
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> gardenProperties = findClassIfExists(
                    "com.android.systemui.statusbar.phone.IndicatorGardenInputProperties",
                    classLoader);
            Class<?> cutoutUtil = findClassIfExists(
                    "com.android.systemui.statusbar.phone.IndicatorCutoutUtil",
                    classLoader);
            // If either SystemUI class or the DisplayLifecycle instance is unavailable, the
            // reflective steps are skipped and id and type rest on size, rotation and the two
            // readings.
            if (gardenProperties == null || cutoutUtil == null || displayLifecycle == null) {
                finalizeCameraInfo(info, settings);
                return info;
            }

            // properties is built and given rotation and width before the cutout helper is
            // constructed with it; each field is set only when a real value was read.
            Object properties = newInstance(gardenProperties, context);
            if (display != null) {
                setIntField(properties, "rotation", info.rotation);
            }
            if (rootWidth > 0) {
                setIntField(properties, "statusBarWidth", rootWidth);
            }

            Object cutoutHelper = newInstance(cutoutUtil, context, properties, displayLifecycle);
            info.isUdcMainDisplay = asBoolean(callMethod(cutoutHelper, "isUDCMainDisplay"));
            // On a main display reported as UDC with fill_udc_display_cutout at 0, no cutout is
            // passed in; a MIN_VALUE reading counts as non-zero and passes the cutout through.
            DisplayCutout appliedCutout = info.isUdcMainDisplay && info.fillUdcDisplayCutout == 0
                    ? null
                    : cutout;
            // Called before the helper's cutoutType and cutoutString fields are read below.
            callMethod(properties, "onGardenApplyWindowInsets", appliedCutout);

            Object typeObject = readObjectField(cutoutHelper, "cutoutType");
            Object cutoutStringObject = readObjectField(cutoutHelper, "cutoutString");
            info.cutoutType = typeObject != null ? String.valueOf(typeObject) : null;
            info.cutoutString = cutoutStringObject != null ? String.valueOf(cutoutStringObject) : null;

            Rect excludeRect = (Rect) callMethod(cutoutHelper, "getDisplayCutoutAreaToExclude");
            info.excludeRect = excludeRect;
        } catch (Throwable ignored) {
        }

        // After any reflection failure the readings already filled in are kept, and the id and
        // types are still derived from them.
        finalizeCameraInfo(info, settings);
        return info;
    }

    /**
     * When two entries share an id, the one iterated last wins, and the set's iteration order
     * decides which that is; an unknown type becomes TYPE_BLOCKING.
     */
    public static Map<String, String> parseOverrides(Set<String> encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return Collections.emptyMap();
        }
        HashMap<String, String> out = new HashMap<>();
        for (String entry : encoded) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }
            int split = entry.indexOf(ENTRY_SEPARATOR);
            // split <= 0 covers a missing separator (-1) and an empty id; split at the last index
            // means an empty type.
            if (split <= 0 || split >= entry.length() - 1) {
                continue;
            }
            String cameraId = entry.substring(0, split);
            String type = normalizeType(entry.substring(split + 1));
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            out.put(cameraId, type);
        }
        // An empty result is returned as the immutable empty map, so callers must copy before
        // adding entries.
        return out.isEmpty() ? Collections.emptyMap() : out;
    }

    public static Map<String, String> loadOverrides(SharedPreferences prefs, String key) {
        if (prefs == null || TextUtils.isEmpty(key)) {
            return Collections.emptyMap();
        }
        return parseOverrides(prefs.getStringSet(key, Collections.emptySet()));
    }

    /**
     * Entries with an empty id are dropped and types are normalized, so a null or unknown type is
     * saved as TYPE_BLOCKING.
     */
    public static Set<String> encodeOverrides(Map<String, String> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return Collections.emptySet();
        }
        HashSet<String> encoded = new HashSet<>();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            String cameraId = entry.getKey();
            if (TextUtils.isEmpty(cameraId)) {
                continue;
            }
            encoded.add(cameraId + ENTRY_SEPARATOR + normalizeType(entry.getValue()));
        }
        return encoded.isEmpty() ? Collections.emptySet() : encoded;
    }

    public static void saveOverrides(SharedPreferences prefs, String key, Map<String, String> overrides) {
        if (prefs == null || TextUtils.isEmpty(key)) {
            return;
        }
        // apply() writes asynchronously; a null or empty map stores an empty set rather than
        // removing the key.
        prefs.edit().putStringSet(key, encodeOverrides(overrides)).apply();
    }

    /**
     * Returns the trimmed value of the first line starting with 'field=', or '' when none matches:
     * for report 'rotation=1' then 'id=cam_ab' and field 'id' it yields 'cam_ab'. Because '=' is
     * part of the prefix, field 'rot' does not match 'rotation=1'.
     */
    public static String findReportValue(String report, String field) {
        if (TextUtils.isEmpty(report) || TextUtils.isEmpty(field)) {
            return "";
        }
        String prefix = field + "=";
        String[] lines = report.split("\\r?\\n");
        for (String raw : lines) {
            if (raw == null) {
                continue;
            }
            if (!raw.startsWith(prefix)) {
                continue;
            }
            return raw.substring(prefix.length()).trim();
        }
        return "";
    }

    /**
     * Must run after every reading is filled in, because the id and automatic type are derived
     * from them.
     */
    private static void finalizeCameraInfo(CameraInfo info, SbtSettings settings) {
        if (info == null) {
            return;
        }
        info.cameraId = buildCameraId(
                info.semDisplayDeviceType,
                info.rootWidth,
                info.rootHeight,
                info.rotation,
                info.cutoutType,
                info.cutoutString);
        // UDC is detected either from the helper's main-display check or from a cutout type string
        // of exactly 'UDC'.
        info.automaticType = (info.isUdcMainDisplay || "UDC".equals(info.cutoutType))
                ? TYPE_UDC
                : TYPE_BLOCKING;
        String override = settings != null && settings.clockCameraTypeOverrides != null
                ? settings.clockCameraTypeOverrides.get(info.cameraId)
                : null;
        // An override applies only when one is stored under this exact id.
        info.overridden = !TextUtils.isEmpty(override);
        info.effectiveType = info.overridden ? normalizeType(override) : info.automaticType;
    }

    /**
     * Fetches the DisplayLifecycle instance from SystemUI's static dependency holder; a missing
     * class, null holder or reflection failure yields null.
     */
    private static Object resolveDisplayLifecycle(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> dependencyClass = findClassIfExists(
                    "com.android.systemui.Dependency",
                    classLoader);
            Class<?> displayLifecycleClass = findClassIfExists(
                    "com.android.systemui.keyguard.DisplayLifecycle",
                    classLoader);
            if (dependencyClass == null || displayLifecycleClass == null) {
                return null;
            }
            Object dependency = getStaticObjectField(dependencyClass, "sDependency");
            if (dependency == null) {
                return null;
            }
            return callMethod(dependency, "getDependencyInner", displayLifecycleClass);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a field of that name from the current Configuration by reflection; any failure, such
     * as the field not existing, yields MIN_VALUE.
     */
    private static int readSemDisplayDeviceType(Context context) {
        if (context == null) {
            return Integer.MIN_VALUE;
        }
        try {
            return getIntField(context.getResources().getConfiguration(), "semDisplayDeviceType");
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    private static int readGlobalInt(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return Integer.MIN_VALUE;
        }
        try {
            return Settings.Global.getInt(context.getContentResolver(), key, 0);
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    private static Object readObjectField(Object target, String key) {
        if (target == null || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            return getObjectField(target, key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Passing false loads the class without running its static initializer; any failure yields
     * null.
     */
    private static Class<?> findClassIfExists(String name, ClassLoader classLoader) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses the first public constructor whose parameter count and runtime argument types fit; with
     * several fitting overloads the choice follows getConstructors order.
     */
    private static Object newInstance(Class<?> type, Object... args) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != args.length) {
                continue;
            }
            if (!areArgumentsCompatible(parameters, args)) {
                continue;
            }
            return constructor.newInstance((Object[]) args);
        }
        throw new NoSuchMethodException("No matching constructor for " + type.getName());
    }

    /**
     * setAccessible allows invoking a non-public method found by findCompatibleMethod.
     */
    private static Object callMethod(Object target, String methodName, Object... args) throws Exception {
        Method method = findCompatibleMethod(target.getClass(), methodName, (Object[]) args);
        if (method == null) {
            throw new NoSuchMethodException(methodName);
        }
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Public methods, inherited ones included, are searched first; methods declared on the class
     * itself, which may be private, come second. Private methods of superclasses are not found.
     */
    private static Method findCompatibleMethod(Class<?> type, String methodName, Object... args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (areArgumentsCompatible(parameters, args)) {
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (areArgumentsCompatible(parameters, args)) {
                return method;
            }
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive one; other arguments are
     * checked against the boxed parameter type, so an Integer fits an int.
     */
    private static boolean areArgumentsCompatible(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (parameters[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> target = boxType(parameters[i]);
            if (!target.isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Field lookups go through findField, so the field may be declared on any superclass; a
     * missing field throws NoSuchFieldException.
     */
    private static void setIntField(Object target, String name, int value) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        field.setInt(target, value);
    }

    private static int getIntField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field.getInt(target);
    }

    private static Object getObjectField(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Reading with a null target fetches the static field's value.
     */
    private static Object getStaticObjectField(Class<?> clazz, String name) throws Exception {
        Field field = findField(clazz, name);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Walks up the superclass chain so inherited private fields are found; returns null once the
     * chain ends.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Maps the eight primitives to their wrappers; void and reference types are returned as given.
     */
    private static Class<?> boxType(Class<?> param) {
        if (!param.isPrimitive()) {
            return param;
        }
        if (param == int.class) {
            return Integer.class;
        }
        if (param == boolean.class) {
            return Boolean.class;
        }
        if (param == long.class) {
            return Long.class;
        }
        if (param == float.class) {
            return Float.class;
        }
        if (param == double.class) {
            return Double.class;
        }
        if (param == short.class) {
            return Short.class;
        }
        if (param == byte.class) {
            return Byte.class;
        }
        if (param == char.class) {
            return Character.class;
        }
        return param;
    }

    /**
     * Null or a non-Boolean result reads as false.
     */
    private static boolean asBoolean(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Keeps the first 5 digest bytes as 10 lowercase hex digits, giving ids of 'cam_' plus 10 hex
     * characters; if SHA-1 is unavailable the String hash code in hex is used instead.
     */
    private static String shortSha1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            int limit = Math.min(hash.length, 5);
            for (int i = 0; i < limit; i++) {
                sb.append(String.format(Locale.US, "%02x", hash[i] & 0xFF));
            }
            return sb.toString();
        } catch (Throwable t) {
            return Integer.toHexString(input.hashCode());
        }
    }
}
