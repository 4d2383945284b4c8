/*
 * Surface modes a SceneKey can take: unlocked, lock screen or AOD.
 */
package se.alvolix.statusbartweak.runtime.mode;

public enum SurfaceMode {
    UNLOCKED,
    LOCKSCREEN,
    AOD
}
