package se.alvolix.statusbartweak.shell.ui;

/**
 * Locked-scene layout settings for the AOD variant.
 */
public final class AodLayoutFragment extends LockedSceneLayoutFragment {
    /**
     * Passing true selects the AOD variant of the shared layout.
     */
    public AodLayoutFragment() {
        super(true);
    }
}
