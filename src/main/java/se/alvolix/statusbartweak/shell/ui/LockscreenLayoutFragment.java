/*
 * Lockscreen scene of the shared layout screen, passing aod false.
 */
package se.alvolix.statusbartweak.shell.ui;

public final class LockscreenLayoutFragment extends LockedSceneLayoutFragment {
    public LockscreenLayoutFragment() {
        super(false);
    }
}
