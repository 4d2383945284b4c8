/*
 * Hosts the app's navigation shell. Narrow windows get a toolbar with a slide-out drawer, wide
 * windows get a permanent sidebar, and both are driven by the same menu ids, with one fragment per
 * item swapped into the content frame. Layout listeners on the drawer layout read the root window
 * insets on every pass, pad the navigation views, set the drawer layout's clip band and then
 * re-decide sidebar mode from the measured width. currentItemId is the shared state: navigateTo
 * sets it, onSaveInstanceState stores it, and the title, checked item and mode switches read it.
 * An "open nav item" intent extra picks the page at creation or through onNewIntent and is removed
 * once used.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

import se.alvolix.statusbartweak.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key whose int value is a navigation menu item id to open.
     */
    private static final String EXTRA_OPEN_NAV_ITEM = "open_nav_item";
    private static final String STATE_CURRENT_ITEM_ID = "current_item_id";
    /**
     * Scales the folded-portrait width when sizing the content area a permanent sidebar needs;
     * 1.10 asks for ten percent more than that width.
     */
    private static final float PERMANENT_SIDEBAR_FOLDED_WIDTH_MULTIPLIER = 1.10f;

    private SafeInsetDrawerLayout drawerLayout;
    private NavigationView drawerNavigationView;
    private NavigationView permanentNavigationView;
    private MaterialToolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Starts false and is only switched by updatePermanentSidebarMode once the drawer layout has a
     * nonzero width.
     */
    private boolean permanentSidebar;
    private int currentItemId = R.id.nav_layout;
    /**
     * Null until the first inset pass, then holds the view's own left padding so each pass adds
     * the inset to a fixed base instead of to the padded value.
     */
    private Integer drawerNavigationBasePaddingLeft;
    private Integer permanentNavigationBasePaddingLeft;

    /**
     * Builds an intent that opens the debug page. With SINGLE_TOP and CLEAR_TOP, an existing
     * instance in the task is brought forward and gets the intent in onNewIntent rather than a
     * second activity being created.
     */
    public static Intent newOpenDebugIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_OPEN_NAV_ITEM, R.id.nav_icons_debug);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerNavigationView = findViewById(R.id.nav_view_drawer);
        permanentNavigationView = findViewById(R.id.nav_view_permanent);

        // Both views use this activity as their listener, so a selection from either one goes
        // through onNavigationItemSelected and navigateTo.
        setupNavigationView(drawerNavigationView);
        setupNavigationView(permanentNavigationView);
        // The inset work runs from a layout listener and a posted runnable, both after onCreate
        // returns, so drawerToggle created below already exists when updatePermanentSidebarMode
        // uses it.
        applyNavigationDrawerInsets();

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.nav_open,
                R.string.nav_close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Replaces the toggle's own click handling; the drawer is only opened in drawer mode,
        // since sidebar mode locks it closed.
        toolbar.setNavigationOnClickListener(view -> {
            if (!permanentSidebar) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // A back press first closes an open slide-out drawer and is consumed; only
                        // otherwise does it fall through.
                        if (!permanentSidebar && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                            return;
                        }

                        // Temporarily disable this callback so the default back handling runs
                        setEnabled(false);
                        MainActivity.this.getOnBackPressedDispatcher().onBackPressed();
                        // Re-enabled so the next back press reaches this callback again.
                        setEnabled(true);
                    }
                }
        );

        if (savedInstanceState != null) {
            currentItemId = savedInstanceState.getInt(STATE_CURRENT_ITEM_ID, currentItemId);
        }

        // On a fresh start the page comes from the extra or defaults to the layout home. On
        // recreation the fragment manager restores the fragment, so only the checked item, title
        // and page-title visibility are reapplied; the visibility pass is posted so it runs after
        // onCreate returns.
        if (savedInstanceState == null) {
            navigateTo(resolveInitialItemId(getIntent()));
            consumeOpenNavItemExtra(getIntent());
        } else {
            syncDrawerSelection(currentItemId);
            setTitle(resolveTitle(currentItemId));
            drawerLayout.post(this::applyPageTitleVisibility);
            // An extra still present on the intent overrides the restored page.
            handleOpenNavIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets a recreated activity restore the checked item and title without replacing the
        // restored fragment.
        outState.putInt(STATE_CURRENT_ITEM_ID, currentItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls, including the one after recreation, see this intent
        // rather than the launching one.
        setIntent(intent);
        handleOpenNavIntent(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        navigateTo(item.getItemId());
        if (!permanentSidebar) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Records the id, marks it checked in both menus, replaces the content fragment and sets the
     * title. For example R.id.nav_clock gives a ClockFragment titled R.string.nav_clock; any id
     * not listed, R.id.nav_icons_debug included, falls through to the debug page.
     */
    private void navigateTo(int itemId) {
        currentItemId = itemId;
        syncDrawerSelection(itemId);

        Fragment fragment;
        if (itemId == R.id.nav_system_icons) {
            fragment = new SystemIconsFragment();
        } else if (itemId == R.id.nav_layout) {
            fragment = new LayoutHomeFragment();
        } else if (itemId == R.id.nav_layout_unlocked) {
            fragment = new LayoutFragment();
        } else if (itemId == R.id.nav_layout_lockscreen) {
            fragment = new LockscreenLayoutFragment();
        } else if (itemId == R.id.nav_layout_aod) {
            fragment = new AodLayoutFragment();
        } else if (itemId == R.id.nav_battery_bar) {
            fragment = new BatteryBarFragment();
        } else if (itemId == R.id.nav_clock) {
            fragment = new ClockFragment();
        } else if (itemId == R.id.nav_block_app_notification_icons) {
            fragment = new BlockAppNotificationIconsFragment();
        } else if (itemId == R.id.nav_status_chips) {
            fragment = new StatusChipsFragment();
        } else if (itemId == R.id.nav_misc) {
            fragment = new MiscFragment();
        } else {
            fragment = new IconsDebugFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .runOnCommit(this::applyPageTitleVisibility)
                .commit();

        setTitle(resolveTitle(itemId));
    }

    /**
     * Mirrors the branches of navigateTo so the title matches the page: the three layout sub-pages
     * use section strings, the blocked-icons page has its own title, and any other id gets the
     * debug title just as it gets the debug fragment.
     */
    private int resolveTitle(int itemId) {
        if (itemId == R.id.nav_system_icons) {
            return R.string.nav_system_icons;
        }
        if (itemId == R.id.nav_layout) {
            return R.string.nav_layout;
        }
        if (itemId == R.id.nav_layout_unlocked) {
            return R.string.section_unlocked;
        }
        if (itemId == R.id.nav_layout_lockscreen) {
            return R.string.section_lockscreen;
        }
        if (itemId == R.id.nav_layout_aod) {
            return R.string.section_aod;
        }
        if (itemId == R.id.nav_block_app_notification_icons) {
            return R.string.hidden_apps_page_title;
        }
        if (itemId == R.id.nav_clock) {
            return R.string.nav_clock;
        }
        if (itemId == R.id.nav_battery_bar) {
            return R.string.nav_battery_bar;
        }
        if (itemId == R.id.nav_status_chips) {
            return R.string.nav_status_chips;
        }
        if (itemId == R.id.nav_misc) {
            return R.string.nav_misc;
        }
        return R.string.nav_icons_debug;
    }

    /**
     * Does nothing without the extra; after navigating, the extra is removed so handling the same
     * intent again, as happens on recreation, does not navigate a second time.
     */
    private void handleOpenNavIntent(Intent intent) {
        int openItemId = resolveOpenItemId(intent);
        if (openItemId == View.NO_ID) {
            return;
        }
        navigateTo(openItemId);
        consumeOpenNavItemExtra(intent);
    }

    private void syncDrawerSelection(int itemId) {
        syncNavigationSelection(drawerNavigationView, itemId);
        syncNavigationSelection(permanentNavigationView, itemId);
    }

    /**
     * Only top-level menu items are visited; each is made checkable and checked exactly when its
     * id matches, so at most one matching item ends up checked.
     */
    private void syncNavigationSelection(NavigationView navigationView, int itemId) {
        if (navigationView == null || navigationView.getMenu() == null) {
            return;
        }

        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item == null) {
                continue;
            }
            item.setCheckable(true);
            item.setChecked(item.getItemId() == itemId);
        }
        navigationView.invalidate();
    }

    private void setupNavigationView(NavigationView navigationView) {
        if (navigationView == null) {
            return;
        }

        navigationView.setNavigationItemSelectedListener(this);
        // Makes the items declared without a group (group id 0) checkable with exclusive
        // selection.
        navigationView.getMenu().setGroupCheckable(0, true, true);

        // The header height depends on the view's own height, so it is recomputed whenever the
        // view is laid out.
        navigationView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            updateNavigationHeaderHeight(navigationView);
        });
    }

    private int resolveInitialItemId(Intent intent) {
        int openItemId = resolveOpenItemId(intent);
        if (openItemId != View.NO_ID) {
            return openItemId;
        }
        return R.id.nav_layout;
    }

    /**
     * Returns View.NO_ID for a null intent or a missing extra, so callers test against NO_ID
     * rather than zero.
     */
    private int resolveOpenItemId(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_OPEN_NAV_ITEM)) {
            return View.NO_ID;
        }
        return intent.getIntExtra(EXTRA_OPEN_NAV_ITEM, View.NO_ID);
    }

    private void consumeOpenNavItemExtra(Intent intent) {
        if (intent != null) {
            intent.removeExtra(EXTRA_OPEN_NAV_ITEM);
        }
    }

    private void applyNavigationDrawerInsets() {
        // Re-run on every drawer layout pass so window resizes, rotation and cutout changes update
        // padding, clipping and sidebar mode; the posted call covers one pass after onCreate.
        drawerLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            applyNavigationDrawerMarginsFromRootInsets();
        });
        drawerLayout.post(this::applyNavigationDrawerMarginsFromRootInsets);
    }

    private void applyNavigationDrawerMarginsFromRootInsets() {
        // Null while the view is not attached; zero insets are applied then so the sidebar-mode
        // decision still runs.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(drawerLayout);
        if (insets == null) {
            applyNavigationDrawerSafeArea(0, 0);
            return;
        }

        // Insets are read ignoring visibility, so bars and cutouts that are hidden still count;
        // only the left and right sides are used.
        Insets safeInsets = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
        );
        applyNavigationDrawerSafeArea(safeInsets.left, safeInsets.right);
    }

    private void applyNavigationDrawerSafeArea(int leftInset, int rightInset) {
        // Each side takes the larger of the window inset and the layout's own padding, with
        // negatives clamped to zero. For example inset 0 and padding 24 gives 24, while a cutout
        // inset of 80 with padding 24 gives 80.
        int currentLeft = Math.max(Math.max(0, leftInset), Math.max(0, drawerLayout.getPaddingLeft()));
        int currentRight = Math.max(Math.max(0, rightInset), Math.max(0, drawerLayout.getPaddingRight()));
        drawerLayout.setDrawerSafeInsets(currentLeft, currentRight);

        drawerNavigationBasePaddingLeft = applyNavigationLeftPadding(
                drawerNavigationView,
                drawerNavigationBasePaddingLeft,
                currentLeft
        );
        // The permanent sidebar gets no inset added, so its padding returns to its base value.
        permanentNavigationBasePaddingLeft = applyNavigationLeftPadding(
                permanentNavigationView,
                permanentNavigationBasePaddingLeft,
                0
        );
        updatePermanentSidebarMode();
    }

    /**
     * Sets padding to base plus inset and returns the base for the caller to store. With base 16
     * and inset 80 the padding becomes 96, and a later call with inset 0 gives 16 again rather
     * than stacking. The view is only touched when padding or translation differ, since this runs
     * from a layout listener and an unconditional requestLayout would start another pass every
     * time.
     */
    private Integer applyNavigationLeftPadding(NavigationView navigationView, Integer basePaddingLeft, int leftInset) {
        if (navigationView == null) {
            return basePaddingLeft;
        }

        // The original padding is remembered on first use so insets are not added repeatedly
        int resolvedBasePaddingLeft = basePaddingLeft != null
                ? basePaddingLeft
                : navigationView.getPaddingLeft();
        int targetPaddingLeft = resolvedBasePaddingLeft + leftInset;

        if (navigationView.getPaddingLeft() != targetPaddingLeft || Math.round(navigationView.getTranslationX()) != 0) {
            navigationView.setTranslationX(0f);
            navigationView.setPadding(
                    targetPaddingLeft,
                    navigationView.getPaddingTop(),
                    navigationView.getPaddingRight(),
                    navigationView.getPaddingBottom()
            );
            navigationView.requestLayout();
        }

        return resolvedBasePaddingLeft;
    }

    private void updatePermanentSidebarMode() {
        // Width is zero before the first layout; returning keeps the current mode until a real
        // size is known.
        int drawerWidth = drawerLayout.getWidth();
        if (drawerWidth <= 0) {
            return;
        }

        // Show a permanent sidebar when there is room for the drawer plus a slightly widened folded-portrait content area
        int requiredWidth = getResources().getDimensionPixelSize(R.dimen.sbt_navigation_drawer_width)
                + Math.round(
                getResources().getDimensionPixelSize(R.dimen.sbt_folded_portrait_width)
                        * PERMANENT_SIDEBAR_FOLDED_WIDTH_MULTIPLIER
        );
        // For example a 300 px drawer and a 600 px folded width need 300 + round(600 × 1.10) = 960
        // px, so a 1000 px wide layout shows the sidebar and a 900 px one uses the drawer.
        boolean shouldUsePermanentSidebar = drawerWidth >= requiredWidth;

        // The toolbar, toggle indicator and sidebar visibility are only changed on a real mode
        // change; the drawer is closed without animation in both directions so no half-open drawer
        // remains after the switch.
        if (permanentSidebar != shouldUsePermanentSidebar) {
            permanentSidebar = shouldUsePermanentSidebar;
            drawerToggle.setDrawerIndicatorEnabled(!permanentSidebar);
            toolbar.setVisibility(permanentSidebar ? View.GONE : View.VISIBLE);
            setTitle(resolveTitle(currentItemId));
            if (permanentSidebar) {
                permanentNavigationView.setVisibility(View.VISIBLE);
                drawerLayout.closeDrawer(GravityCompat.START, false);
            } else {
                drawerLayout.closeDrawer(GravityCompat.START, false);
                permanentNavigationView.setVisibility(View.GONE);
            }
            drawerToggle.syncState();
        }

        // Lock mode and drawer visibility are applied on every pass, not only on a mode change, so
        // they stay consistent with permanentSidebar.
        if (permanentSidebar) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            drawerNavigationView.setVisibility(View.GONE);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            // This runs on every layout pass, so only the GONE that sidebar mode set is undone:
            // DrawerLayout keeps a closed drawer INVISIBLE, and undoing that would relayout every
            // frame.
            if (drawerNavigationView.getVisibility() == View.GONE) {
                drawerNavigationView.setVisibility(View.VISIBLE);
                drawerNavigationView.requestLayout();
            }
        }

        // Header heights and page-title visibility depend on the mode just decided, so they are
        // refreshed last.
        updateNavigationHeaderHeight(drawerNavigationView);
        updateNavigationHeaderHeight(permanentNavigationView);
        applyPageTitleVisibility();
    }

    /**
     * The header fills whatever the menu rows leave, clamped to the min and max dimensions. For
     * example height 1000, 8 rows of 56 (448) and bounds 120 to 300 give min(300, 552) = 300.
     * Layout params are only changed when the height differs, which keeps the layout listener from
     * triggering itself.
     */
    private void updateNavigationHeaderHeight(NavigationView navigationView) {
        if (navigationView == null || navigationView.getHeaderCount() == 0) {
            return;
        }

        int navigationHeight = navigationView.getHeight();
        if (navigationHeight <= 0) {
            return;
        }

        // Each visible top-level item counts as one row of the fixed item height; items in
        // submenus are not counted.
        int visibleRows = countVisibleMenuRows(navigationView.getMenu());
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.sbt_navigation_menu_item_height);
        int menuHeight = visibleRows * itemHeight;
        int minHeight = getResources().getDimensionPixelSize(R.dimen.sbt_drawer_header_min_height);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.sbt_drawer_header_max_height);

        // The header fills the space left by the menu, within the min/max bounds
        int headerHeight = Math.max(minHeight, Math.min(maxHeight, navigationHeight - menuHeight));
        View header = navigationView.getHeaderView(0);
        if (header != null && header.getLayoutParams() != null && header.getLayoutParams().height != headerHeight) {
            header.getLayoutParams().height = headerHeight;
            header.requestLayout();
        }
    }

    private int countVisibleMenuRows(Menu menu) {
        if (menu == null) {
            return 0;
        }

        int visibleCount = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.isVisible()) {
                visibleCount++;
            }
        }
        return visibleCount;
    }

    /**
     * Page title views are shown only in sidebar mode, where the toolbar that carries the activity
     * title is hidden.
     */
    private void applyPageTitleVisibility() {
        View contentFrame = findViewById(R.id.content_frame);
        setTaggedPageTitlesVisible(contentFrame, permanentSidebar);
    }

    /**
     * Depth-first walk of the whole subtree; only a TextView whose tag equals the exact string is
     * shown or hidden, and every other view is left as it is.
     */
    private void setTaggedPageTitlesVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }

        Object tag = view.getTag();
        if (tag instanceof String && "statusbartweak.page.title".equals(tag) && view instanceof TextView) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTaggedPageTitlesVisible(group.getChildAt(i), visible);
            }
        }
    }
}
