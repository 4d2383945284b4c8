/*
 * Tracks which status bar icon slots are currently shown by hooking SystemUI's icon controller,
 * icon list and icon manager classes, found by name, and publishing the result to
 * StatusIconSlotVisibilityStore. Each hooked constructor or method call records its receiver, plus
 * objects reachable through a fixed list of model fields, in a weakly held set, and marks the
 * tracker dirty. updateActiveSlots later walks that set by reflection and collects slot names that
 * are visible or have sub-slots, minus the hide list. The set, the dirty flag and the last layout
 * flag and scene are shared between the hook callbacks and updateActiveSlots. installHooks must
 * run first, because until some hooked object is seen updateActiveSlots publishes nothing unless
 * the layout is off or the scene rules it out.
 */
package se.alvolix.statusbartweak.runtime.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.StatusIconSlotVisibilityStore;

final class StatusIconModelTracker {
    // Listens to StatusBarIconController* state and keeps the allowed slot set fresh.
    private static final String[] CONTROLLER_CLASS_NAMES = {
            "com.android.systemui.statusbar.phone.StatusBarIconControllerImpl",
            "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl",
    };

    private static final String[] LIST_CLASS_NAMES = {
            "com.android.systemui.statusbar.phone.StatusBarIconList",
            "com.android.systemui.statusbar.phone.ui.StatusBarIconList",
    };

    /**
     * Both the interface-nested and Impl-nested IconManager names are tried in both packages;
     * hookClass returns early for any name the class loader cannot find.
     */
    private static final String[] ICON_MANAGER_CLASS_NAMES = {
            "com.android.systemui.statusbar.phone.StatusBarIconController$IconManager",
            "com.android.systemui.statusbar.phone.ui.StatusBarIconController$IconManager",
            "com.android.systemui.statusbar.phone.StatusBarIconControllerImpl$IconManager",
            "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl$IconManager",
    };

    /**
     * Each name here is passed to hookMethod for every controller class that was found.
     */
    private static final String[] CONTROLLER_METHOD_NAMES = {
            "setIcon",
            "setIconVisibility",
            "removeIcon",
            "addIconGroup",
            "removeIconGroup",
            "refreshIconGroup",
    };

    private static final String[] LIST_METHOD_NAMES = {
            "setIcon",
            "removeIcon",
    };

    private static final String[] ICON_MANAGER_METHOD_NAMES = {
            "onIconAdded",
            "onSetIcon",
            "onRemoveIcon",
            "onIconExternal",
    };

    /**
     * Read from every remembered object; non-null values, and their non-null elements when
     * iterable, join knownObjects, so lists and groups reached only through these fields are still
     * scanned by updateActiveSlots.
     */
    private static final String[] MODEL_FIELD_NAMES = {
            "mStatusBarIconList",
            "mIconList",
            "mIconGroups",
            "mIconGroup",
            "mSlots",
            "mStatusIcons",
    };

    private final RuntimeContext runtimeContext;
    /**
     * Weak keys let SystemUI discard the tracked objects without this set keeping them alive.
     */
    private final Set<Object> knownObjects = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean lastLayoutEnabled;
    private SceneKey lastScene;
    /**
     * Starts true so the first updateActiveSlots call always recomputes instead of taking the
     * early return.
     */
    private boolean dirty = true;

    StatusIconModelTracker(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    void installHooks(ClassLoader classLoader) {
        // Listen on the icon-management model objects, and then rely on
        // updateActiveSlots(...) to decide when the active slot set changed.
        for (String className : CONTROLLER_CLASS_NAMES) {
            hookClass(className, classLoader, CONTROLLER_METHOD_NAMES);
        }
        for (String className : LIST_CLASS_NAMES) {
            hookClass(className, classLoader, LIST_METHOD_NAMES);
        }
        for (String className : ICON_MANAGER_CLASS_NAMES) {
            hookClass(className, classLoader, ICON_MANAGER_METHOD_NAMES);
        }
    }

    /**
     * Returns true only when the store reports that the published slots changed. If no hook fired
     * since the last call and both arguments match the previous call, it returns false without any
     * reflection.
     */
    boolean updateActiveSlots(boolean layoutEnabled, SceneKey scene) {
        if (!dirty && layoutEnabled == lastLayoutEnabled && Objects.equals(scene, lastScene)) {
            return false;
        }
        lastLayoutEnabled = layoutEnabled;
        lastScene = scene;
        // A disabled layout, a null scene or an AOD scene publishes an empty list; whether that
        // counts as a change is left to the store.
        if (!layoutEnabled || scene == null || scene.isAod()) {
            dirty = false;
            return StatusIconSlotVisibilityStore.setActiveSlots(new ArrayList<>());
        }
        // With nothing captured yet, the store is not touched, so whatever it last held stays
        // published and false is returned.
        if (knownObjects.isEmpty()) {
            dirty = false;
            return false;
        }
        LinkedHashSet<String> active = new LinkedHashSet<>();
        // Iterates a copy because rememberObject adds to knownObjects during the loop. It also
        // sets dirty, which is cleared again once publishing is done.
        for (Object object : new ArrayList<>(knownObjects)) {
            rememberObject(object);
            // Only objects that carry mStatusBarIconList contribute, and the hide list is read
            // from that same object.
            Object iconList = ReflectionSupport.getFieldValue(object, "mStatusBarIconList");
            if (iconList == null) {
                continue;
            }
            Object hideList = ReflectionSupport.getFieldValue(object, "mIconHideList");
            // Results from all objects are merged; the LinkedHashSet drops duplicate names and
            // keeps the order in which they were first seen.
            active.addAll(activeSlots(iconList, copyStringSet(hideList)));
        }
        boolean changed = StatusIconSlotVisibilityStore.setActiveSlots(new ArrayList<>(active));
        dirty = false;
        return changed;
    }

    private void hookClass(String className, ClassLoader classLoader, String[] methodNames) {
        Class<?> clazz = ReflectionSupport.findClassIfExists(className, classLoader);
        if (clazz == null) {
            return;
        }
        hookConstructors(clazz);
        for (String methodName : methodNames) {
            hookMethod(clazz, methodName);
        }
    }

    private void hookConstructors(Class<?> clazz) {
        try {
            XposedHookSupport.hookAllConstructors(runtimeContext.getFramework(), clazz, chain -> {
                // The receiver is recorded after the constructor finishes so its model fields are
                // already assigned when rememberField reads them.
                Object result = chain.proceed();
                rememberObject(chain.getThisObject());
                return result;
            });
        } catch (Throwable t) {
            runtimeContext.logWarning("Status icon model constructor hook failed for " + clazz.getName(), t);
        }
    }

    private void hookMethod(Class<?> clazz, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), clazz, methodName, chain -> {
            // Recording before the call keeps the receiver even if the call throws; recording
            // again afterwards picks up any field values the call just set.
            rememberObject(chain.getThisObject());
            Object result = chain.proceed();
            rememberObject(chain.getThisObject());
            return result;
        });
    }

    /**
     * Every call marks the tracker dirty, even for an object already in the set, so any hooked
     * activity forces the next update to recompute.
     */
    private void rememberObject(Object object) {
        if (object == null) {
            return;
        }
        knownObjects.add(object);
        for (String fieldName : MODEL_FIELD_NAMES) {
            rememberField(object, fieldName);
        }
        dirty = true;
    }

    private void rememberField(Object object, String fieldName) {
        Object value = ReflectionSupport.getFieldValue(object, fieldName);
        if (value == null) {
            return;
        }
        knownObjects.add(value);
        // Only one level is expanded; elements of nested collections are not added until their own
        // container is remembered.
        if (value instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) value) {
                if (item != null) {
                    knownObjects.add(item);
                }
            }
        }
    }

    /**
     * Names from mSlots come first, then those from mViewOnlySlots, and any duplicate name keeps
     * its first position.
     */
    private LinkedHashSet<String> activeSlots(Object iconList, Set<String> iconHideList) {
        LinkedHashSet<String> models = new LinkedHashSet<>();
        Object slots = ReflectionSupport.getFieldValue(iconList, "mSlots");
        addActiveSlots(models, slots, iconHideList);
        Object viewOnlySlots = ReflectionSupport.getFieldValue(iconList, "mViewOnlySlots");
        addActiveSlots(models, viewOnlySlots, iconHideList);
        return models;
    }

    private void addActiveSlots(LinkedHashSet<String> models, Object slots, Set<String> iconHideList) {
        if (!(slots instanceof Iterable<?>)) {
            return;
        }
        for (Object model : (Iterable<?>) slots) {
            // The name comes from the first source that gives a non-empty value other than "null":
            // mName, then name, then getName().
            String name = firstNonEmpty(
                    reflectiveFieldString(model, "mName"),
                    reflectiveFieldString(model, "name"),
                    reflectiveString(model, "getName"));
            // A hidden slot is skipped even when its holder reports itself as visible.
            if (name.isEmpty() || (iconHideList != null && iconHideList.contains(name))) {
                continue;
            }
            Object holder = firstNonNull(
                    ReflectionSupport.getFieldValue(model, "mHolder"),
                    ReflectionSupport.getFieldValue(model, "holder"));
            Object subSlots = ReflectionSupport.getFieldValue(model, "mSubSlots");
            boolean hasSubSlots = subSlots instanceof Iterable<?> && ((Iterable<?>) subSlots).iterator().hasNext();
            boolean visible = holder != null && isHolderVisible(holder);
            // A slot with at least one sub-slot counts as active even without a holder; for
            // example, a null holder with a non-empty mSubSlots list still adds the name.
            if (visible || hasSubSlots) {
                models.add(name);
            }
        }
    }

    /**
     * Visibility comes from the first Boolean found, in order: the isVisible() method, the
     * mVisible or visible field, then the icon's visible or mVisible field.
     */
    private boolean isHolderVisible(Object holder) {
        if (holder == null) {
            return false;
        }
        Object visible = ReflectionSupport.invokeMethod(holder, "isVisible");
        if (visible instanceof Boolean) {
            return (Boolean) visible;
        }
        visible = firstNonNull(
                ReflectionSupport.getFieldValue(holder, "mVisible"),
                ReflectionSupport.getFieldValue(holder, "visible"));
        if (visible instanceof Boolean) {
            return (Boolean) visible;
        }
        Object icon = firstNonNull(
                ReflectionSupport.getFieldValue(holder, "mIcon"),
                ReflectionSupport.getFieldValue(holder, "icon"),
                ReflectionSupport.invokeMethod(holder, "getIcon"));
        Object iconVisible = firstNonNull(
                ReflectionSupport.getFieldValue(icon, "visible"),
                ReflectionSupport.getFieldValue(icon, "mVisible"));
        // When no Boolean is found at any step, the holder is treated as visible.
        return !(iconVisible instanceof Boolean) || (Boolean) iconVisible;
    }

    /**
     * Input that is not iterable, including null, gives an empty set, which hides nothing.
     */
    private Set<String> copyStringSet(Object value) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (!(value instanceof Iterable<?>)) {
            return out;
        }
        for (Object item : (Iterable<?>) value) {
            if (item != null) {
                String text = String.valueOf(item);
                if (!text.isEmpty()) {
                    out.add(text);
                }
            }
        }
        return out;
    }

    private String reflectiveString(Object target, String methodName) {
        Object value = ReflectionSupport.invokeMethod(target, methodName);
        // A null result becomes an empty string so firstNonEmpty moves on to the next source.
        return value == null ? "" : String.valueOf(value);
    }

    private String reflectiveFieldString(Object target, String fieldName) {
        Object value = ReflectionSupport.getFieldValue(target, fieldName);
        return value == null ? "" : String.valueOf(value);
    }

    private Object firstNonNull(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            // The literal text "null" is treated like an empty value, so it is never returned as a
            // slot name.
            if (value == null || value.isEmpty() || "null".equals(value)) {
                continue;
            }
            return value;
        }
        return "";
    }
}
