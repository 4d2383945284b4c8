/*
 * Holds the shared mode state for the status bar tweaks: the active scene, the last SystemUI
 * status bar state, the keyguard-going-away flag and the layout-enabled flag, all guarded by this
 * object's monitor. Callers push updates through the setters. setSystemUiStatusBarState turns a
 * raw state and a dozing flag into a SceneKey, and both scene and state listeners hear of real
 * changes. Each notifying method copies its listener list under the lock and calls the listeners
 * after releasing it, so callbacks run without the monitor held and a listener added during a
 * notification only hears later changes.
 */
package se.alvolix.statusbartweak.runtime.mode;

import java.util.ArrayList;
import java.util.List;

public final class ModeStateRepository {
    public interface LayoutEnabledListener {
        void onLayoutEnabledChanged(boolean enabled);
    }

    public interface SceneListener {
        void onSceneChanged(SceneKey previousScene, SceneKey currentScene);
    }

    public interface SystemUiStatusBarStateListener {
        void onSystemUiStatusBarStateChanged(int previousState, int currentState, boolean dozing);
    }

    private final List<LayoutEnabledListener> layoutEnabledListeners = new ArrayList<>();
    private final List<SceneListener> sceneListeners = new ArrayList<>();
    private final List<SystemUiStatusBarStateListener> systemUiStatusBarStateListeners = new ArrayList<>();

    /**
     * Starts unlocked, so a first unlocked report fires no scene callback.
     */
    private SceneKey activeScene = SceneKey.unlocked();
    /**
     * The raw state only counts once systemUiStatusBarStateKnown is true; before that it holds the
     * default 0, which would otherwise read as the plain shade.
     */
    private int systemUiStatusBarState;
    private boolean systemUiStatusBarStateKnown;
    private boolean keyguardGoingAway;
    private boolean layoutEnabled;

    public synchronized SceneKey getActiveScene() {
        return activeScene;
    }

    public synchronized boolean hasSystemUiStatusBarState() {
        return systemUiStatusBarStateKnown;
    }

    public synchronized boolean isSystemUiShadeLocked() {
        // 2 is SystemUI's shade-locked status bar state
        return systemUiStatusBarStateKnown
            && systemUiStatusBarState == 2;
    }

    public synchronized boolean isKeyguardGoingAway() {
        return keyguardGoingAway;
    }

    public synchronized void setKeyguardGoingAway(boolean keyguardGoingAway) {
        this.keyguardGoingAway = keyguardGoingAway;
    }

    public synchronized boolean isLayoutEnabled() {
        return layoutEnabled;
    }

    public void setLayoutEnabled(boolean layoutEnabled) {
        List<LayoutEnabledListener> listeners;
        synchronized (this) {
            // Setting the current value again is a no-op and fires no callbacks.
            if (this.layoutEnabled == layoutEnabled) {
                return;
            }
            this.layoutEnabled = layoutEnabled;
            // The snapshot lets listeners run outside the lock, and the loop is not disturbed if a
            // listener is added during it.
            listeners = new ArrayList<>(layoutEnabledListeners);
        }
        for (LayoutEnabledListener listener : listeners) {
            listener.onLayoutEnabledChanged(layoutEnabled);
        }
    }

    public synchronized void addLayoutEnabledListener(LayoutEnabledListener listener) {
        // Null listeners are ignored, and so are listeners already registered, so each listener is
        // called at most once per change.
        if (listener != null && !layoutEnabledListeners.contains(listener)) {
            layoutEnabledListeners.add(listener);
        }
    }

    public void setUnlocked() {
        setActiveScene(SceneKey.unlocked());
    }

    /**
     * Unlike setSystemUiStatusBarState, a null or NONE style throws IllegalArgumentException here
     * instead of falling back to UNKNOWN.
     */
    public void setLockscreen(NotificationDisplayStyle style) {
        setActiveScene(SceneKey.lockscreen(requireDisplayStyle(style)));
    }

    public void setAod(NotificationDisplayStyle style) {
        setActiveScene(SceneKey.aod(requireDisplayStyle(style)));
    }

    public void setSystemUiStatusBarState(
        int state,
        boolean dozing,
        NotificationDisplayStyle style
    ) {
        // Null or NONE becomes UNKNOWN because lock screen and AOD keys reject NONE; an unlocked
        // scene ignores the style.
        NotificationDisplayStyle resolvedStyle = style == null
            || style == NotificationDisplayStyle.NONE
            ? NotificationDisplayStyle.UNKNOWN
            : style;
        // State 0 is SystemUI's plain shade, i.e. unlocked
        SceneKey scene = dozing
            ? SceneKey.aod(resolvedStyle)
            : state == 0
            ? SceneKey.unlocked()
            : SceneKey.lockscreen(resolvedStyle);
        // Example: state 1, not dozing, style null gives lockscreen(UNKNOWN). Any state while
        // dozing gives aod, so dozing wins even over state 0.
        boolean changed;
        boolean hadPrevious;
        int previousState;
        synchronized (this) {
            hadPrevious = systemUiStatusBarStateKnown;
            previousState = systemUiStatusBarState;
            // Only a change of the raw integer counts, and the first report always counts. A
            // dozing flip with the same state updates the scene but does not reach state
            // listeners.
            changed = !systemUiStatusBarStateKnown || systemUiStatusBarState != state;
            systemUiStatusBarStateKnown = true;
            systemUiStatusBarState = state;
        }
        // Scene listeners are notified before status bar state listeners.
        setActiveScene(scene);
        if (changed) {
            // With no earlier report the previous state is passed as -1; for example, a first
            // state of 1 reports (-1, 1, dozing).
            notifySystemUiStatusBarStateListeners(
                hadPrevious ? previousState : -1, state, dozing);
        }
    }

    public synchronized void addSceneListener(SceneListener listener) {
        if (listener != null && !sceneListeners.contains(listener)) {
            sceneListeners.add(listener);
        }
    }

    public synchronized void addSystemUiStatusBarStateListener(
        SystemUiStatusBarStateListener listener
    ) {
        if (listener != null && !systemUiStatusBarStateListeners.contains(listener)) {
            systemUiStatusBarStateListeners.add(listener);
        }
    }

    private void setActiveScene(SceneKey scene) {
        SceneKey previousScene;
        List<SceneListener> listeners;
        synchronized (this) {
            previousScene = activeScene;
            // SceneKey is a record, so equality compares both the mode and the style; going from
            // lockscreen(ICONS) to lockscreen(CARDS) is a change.
            if (previousScene.equals(scene)) {
                return;
            }
            activeScene = scene;
            listeners = new ArrayList<>(sceneListeners);
        }
        for (SceneListener listener : listeners) {
            listener.onSceneChanged(previousScene, scene);
        }
    }

    private void notifySystemUiStatusBarStateListeners(
        int previousState,
        int currentState,
        boolean dozing
    ) {
        List<SystemUiStatusBarStateListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(systemUiStatusBarStateListeners);
        }
        for (SystemUiStatusBarStateListener listener : listeners) {
            listener.onSystemUiStatusBarStateChanged(previousState, currentState, dozing);
        }
    }

    private static NotificationDisplayStyle requireDisplayStyle(
        NotificationDisplayStyle style
    ) {
        if (style == null || style == NotificationDisplayStyle.NONE) {
            throw new IllegalArgumentException("Lockscreen/AOD scenes cannot use NONE");
        }
        return style;
    }
}
