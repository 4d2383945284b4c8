/*
 * Walks a status bar view tree to find anchor views: the clock, the status-icon roots, the
 * battery, the notification root and the carrier text. It caches those anchors per container in a
 * weak map and turns their subtrees into SnapshotSource lists for status icons, notification icons
 * and status chips. collect reads the anchors and then post-processes the status list in a fixed
 * order: it merges active but unlisted slots, swaps battery sources for a charging chip, reduces
 * dual-SIM signals and widens drawable icon bounds. collectChips re-derives only the chip lists
 * from an earlier result. layoutInputSignature folds geometry, settings, the clock tick, battery
 * state and store generations into one value, so callers can tell whether any layout input
 * changed.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationActiveKeyStore;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * The only state is the anchor cache. Every icon, chip and signature is recomputed from the live
 * view tree on each call, so results always reflect the tree as it stands at call time.
 */
final class UnlockedStockSourceCollector {
  /**
   * Keys are weak so a detached container can be collected. Values are weak references too, so an
   * anchor set that nothing else holds can vanish; anchorsFor then rediscovers it.
   */
  private final WeakHashMap<View, WeakReference<RootAnchors>> anchorsByRoot = new WeakHashMap<>();

  void clear() {
    anchorsByRoot.clear();
  }

  /**
   * Drops one container's cached anchors so that the next anchorsFor call rescans that tree; a
   * null container is ignored.
   */
  void clearRoot(View statusContainer) {
    if (statusContainer != null) {
      anchorsByRoot.remove(statusContainer);
    }
  }

  /**
   * Returns the cached anchors only while the weak reference still holds them and their isUsable
   * check passes. Otherwise it rescans through refreshAnchors, which also replaces the cache
   * entry.
   */
  RootAnchors anchorsFor(View statusContainer) {
    WeakReference<RootAnchors> cached = anchorsByRoot.get(statusContainer);
    RootAnchors anchors = cached != null ? cached.get() : null;
    if (anchors != null && anchors.isUsable()) return anchors;
    return refreshAnchors(statusContainer);
  }

  /**
   * Always rescans and overwrites any cached entry. The cache holds the result only weakly, so the
   * caller must keep the returned object for it to stay cached.
   */
  RootAnchors refreshAnchors(View statusContainer) {
    RootAnchors anchors = discoverAnchors(statusContainer);
    anchorsByRoot.put(statusContainer, new WeakReference<>(anchors));
    return anchors;
  }

  /**
   * Precondition: anchors must be non-null, because several of its fields are read without a
   * check. The status list is built first (AOD sources, then the anchored root, hidden-slot
   * merging and the battery). The chip, dual-SIM and width steps run after that, so each of them
   * sees the complete list.
   */
  CollectedIcons collect(View statusContainer, RootAnchors anchors, SceneKey sceneKey, SbtSettings settings) {
    ArrayList<SnapshotSource> statusIcons = new ArrayList<>();
    ArrayList<SnapshotSource> notificationIcons = new ArrayList<>();
    ArrayList<SnapshotSource> statusChips = new ArrayList<>();
    ArrayList<SnapshotSource> statusChipMetrics = new ArrayList<>();
    if (sceneKey != null && sceneKey.isAod()) {
      collectAodStatusSnapshotViews(statusContainer, statusIcons, sceneKey, settings);
    }
    // The anchored status root is used only when the AOD pass found nothing, which is always the
    // case outside AOD. When no root was anchored, the whole container is scanned, but only in AOD
    // scenes.
    if (statusIcons.isEmpty()) {
      if (anchors.statusRoot != null) {
        collectStatusSnapshotViews(anchors.statusRoot, statusIcons);
      } else if (sceneKey != null && sceneKey.isAod()) {
        collectStatusSnapshotViews(statusContainer, statusIcons);
      }
    }
    // Hidden-slot merging keys off the unlocked statusIcons anchor, so AOD scenes skip it.
    if (sceneKey == null || !sceneKey.isAod()) {
      mergeActiveHiddenStatusSources(statusContainer, anchors.statusIcons, statusIcons);
    }
    // The battery is scanned separately only when it sits outside the status root. Otherwise the
    // earlier scan already listed it, and a second scan would add it twice.
    if (anchors.battery != null && !ViewGeometry.isDescendantOf(anchors.battery, anchors.statusRoot)) {
      collectStatusSnapshotViews(anchors.battery, statusIcons);
    }
    // This can remove every battery-like source and add the charging chip in their place. It runs
    // before width normalization, which leaves the chip alone because that step only touches
    // drawable status icon views.
    addSamsungBatteryStatusChipSource(statusContainer, statusIcons, settings);
    selectDualSimStatusSignals(statusIcons, settings);
    normalizeStatusIconSourceBounds(statusContainer, statusIcons);
    // In AOD, notification sources are tried in three stages: the lockscreen store, then package
    // sources (DOT style only), then a generic tree scan behind a capability flag. Each later
    // stage runs only while the list is still empty, so at most one stage supplies icons.
    if (sceneKey != null && sceneKey.isAod()) {
      boolean shouldCollectAodNotifications = isAodIconNotificationStyle(sceneKey, settings);
      if (shouldCollectAodNotifications) {
        notificationIcons.addAll(LockscreenCardsNotificationIconSourceStore.snapshotSourcesForAodIconsRoot(statusContainer));
        if (notificationIcons.isEmpty() && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.DOT) {
          notificationIcons.addAll(LockscreenCardsNotificationIconSourceStore.snapshotAodNotificationPackageSources(statusContainer));
        }
        if (notificationIcons.isEmpty() && SystemUiCapabilities.supportsExperimentalGenericAodStatusbarRoot(settings)) {
          // Prefers the anchored notification root and falls back to scanning the whole container.
          View genericRoot = anchors != null && anchors.notificationRoot != null ? anchors.notificationRoot : statusContainer;
          collectNotificationSnapshotViews(genericRoot, notificationIcons);
        }
      }
    } else if (anchors.notificationRoot != null) {
      collectNotificationSnapshotViews(anchors.notificationRoot, notificationIcons);
    }
    // Chips are collected only in unlocked scenes, or when no scene key is known.
    if (sceneKey == null || sceneKey.isUnlocked()) {
      collectStatusChipSnapshotViews(statusContainer, statusChips, statusChipMetrics);
    }
    return new CollectedIcons(
        anchors.clockView,
        statusIcons,
        notificationIcons,
        statusChips,
        statusChipMetrics,
        anchors.carrierView);
  }

  /**
   * Picks the source container that matches the AOD notification style and asks
   * AodStatusbarSourceStore for the status views under it. Each view is scanned with the
   * visibility check waived, so sized views that are not VISIBLE still qualify.
   */
  private void collectAodStatusSnapshotViews(View statusContainer, ArrayList<SnapshotSource> out, SceneKey sceneKey, SbtSettings settings) {
    if (statusContainer == null || out == null) return;
    boolean aodIcons = sceneKey != null && isAodIconNotificationStyle(sceneKey, settings);
    ViewGroup sourceContainer = aodIcons
        ? LockscreenCardsNotificationIconSourceStore.sourceContainerForAodIconsRoot(statusContainer)
        : LockscreenCardsNotificationIconSourceStore.sourceContainerForRoot(statusContainer);
    List<View> statusViews = AodStatusbarSourceStore.statusSourcesForRoot(statusContainer, sourceContainer);
    for (View view : statusViews) collectStatusSnapshotViews(view, out, true);
  }

  /**
   * True only in AOD scenes whose style is ICONS or DOT, or UNKNOWN when the capability check says
   * unknown styles count as icons.
   */
  private boolean isAodIconNotificationStyle(SceneKey sceneKey, SbtSettings settings) {
    if (sceneKey == null || !sceneKey.isAod()) return false;
    NotificationDisplayStyle style = sceneKey.notificationDisplayStyle();
    return style == NotificationDisplayStyle.ICONS
        || style == NotificationDisplayStyle.DOT
        || (style == NotificationDisplayStyle.UNKNOWN && SystemUiCapabilities.treatsUnknownAodNotificationStyleAsIcons(settings));
  }

  /**
   * Tries the named method first, then each field in the given order, and returns the first
   * non-null value passed through safeText. It returns "" when everything is null. Example: a view
   * with no getSlot result but an mSlot of "wifi" yields "wifi".
   */
  private String reflectString(View view, String primaryMethod, String... fieldNames) {
    Object value = ReflectionSupport.invokeMethod(view, primaryMethod);
    if (value != null) return safeText(String.valueOf(value));
    if (fieldNames != null) {
      for (String fieldName : fieldNames) {
        Object fieldValue = ReflectionSupport.getFieldValue(view, fieldName);
        if (fieldValue != null) return safeText(String.valueOf(fieldValue));
      }
    }
    return "";
  }

  /**
   * Flattens line breaks to spaces and semicolons to commas, so the value can be joined into one
   * ';'-separated line. Example: "a;b\nc" becomes "a,b c".
   */
  private String safeText(Object value) {
    if (value == null) return "";
    return String.valueOf(value).replace('\n', ' ').replace('\r', ' ').replace(';', ',');
  }

  /**
   * Reuses the status and notification lists from base and rebuilds only the chip lists. Chips
   * already known in base are revalidated first. A full tree scan runs only when none survive. A
   * null base yields empty icon lists, and null anchors give null clock and carrier views.
   */
  CollectedIcons collectChips(View statusContainer, RootAnchors anchors, CollectedIcons base) {
    ArrayList<SnapshotSource> chips = new ArrayList<>();
    ArrayList<SnapshotSource> metrics = new ArrayList<>();
    collectKnownStatusChipSnapshotViews(statusContainer, base, chips, metrics);
    if (chips.isEmpty() && metrics.isEmpty()) {
      collectStatusChipSnapshotViews(statusContainer, chips, metrics);
    }
    return new CollectedIcons(
        anchors != null ? anchors.clockView : null,
        base != null ? base.statusIcons : new ArrayList<>(),
        base != null ? base.notificationIcons : new ArrayList<>(),
        chips,
        metrics,
        anchors != null ? anchors.carrierView : null);
  }

  /**
   * Packs the scene name, container size and padding, and the clock rectangle (Integer.MIN_VALUE
   * on each side when absent). It adds hashes of settings, the clock tick, each anchor's shallow
   * tree, the notification root and the three source lists. A change in any tracked input changes
   * the value, except in the rare case of a hash collision.
   */
  LayoutInputSignature layoutInputSignature(View statusContainer, SbtSettings settings, SceneKey sceneKey, Rect clockBounds, RootAnchors anchors, CollectedIcons icons) {
    // Computed only for unlocked scenes with chip layout enabled, and 0 otherwise, so chip churn
    // on the lockscreen or AOD never changes the signature. In unlocked scenes settings must be
    // non-null, because it is read here without a check.
    int chipSignature = sceneKey != null && sceneKey.isUnlocked() && settings.layoutChipEnabledUnlocked
        ? chipSourceSignature(statusContainer, icons)
        : 0;
    int statusSignature = sourceLayoutListSignature(icons != null ? icons.statusIcons : null);
    // The charging bit is included because plugging in swaps the battery sources for the chip,
    // even if no view geometry has changed yet.
    statusSignature = statusSignature * 31 + batteryChargingSignature(statusContainer);
    statusSignature = sceneKey != null && sceneKey.isAod()
        ? statusSignature * 31 + aodLayoutAnchorSignature(statusContainer, anchors, sceneKey, settings)
        : statusSignature;
    int notificationSignature = sourceLayoutListSignature(icons != null ? icons.notificationIcons : null);
    // The active-key generation is included because collectNotificationSnapshotViews filters on
    // that store. A change to the active set can alter the output while every view stays
    // identical.
    notificationSignature = notificationSignature * 31 + NotificationActiveKeyStore.generation();
    // The unread tracker generation only matters for the DOT style on AOD or the lockscreen, where
    // unread state changes the dot without changing any view.
    notificationSignature = sceneKey != null && (sceneKey.isAod() || sceneKey.isLockscreen())
        && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.DOT
        ? notificationSignature * 31 + NotificationUnreadTracker.generation()
        : notificationSignature;
    // Each anchor tree hash other than the clock container's own skips the clock container when it
    // appears as a direct child. That way, a change in the clock container's own hash does not
    // also shift the status root or end-content hashes.
    return new LayoutInputSignature(
        sceneKey != null ? sceneKey.toString() : "",
        statusContainer.getWidth(),
        statusContainer.getHeight(),
        statusContainer.getPaddingLeft(),
        statusContainer.getPaddingRight(),
        clockBounds != null ? clockBounds.left : Integer.MIN_VALUE,
        clockBounds != null ? clockBounds.top : Integer.MIN_VALUE,
        clockBounds != null ? clockBounds.right : Integer.MIN_VALUE,
        clockBounds != null ? clockBounds.bottom : Integer.MIN_VALUE,
        layoutSettingsSignature(settings),
        clockTimeSignature(settings),
        viewSignatureOrZero(anchors != null ? anchors.clockView : null),
        shallowTreeSignatureExcluding(anchors != null ? anchors.clockContainer : null, null),
        shallowTreeSignatureExcluding(anchors != null ? anchors.statusRoot : null, anchors != null ? anchors.clockContainer : null),
        shallowTreeSignatureExcluding(anchors != null ? anchors.statusEndContent : null, anchors != null ? anchors.clockContainer : null),
        shallowTreeSignatureExcluding(anchors != null ? anchors.statusIcons : null, anchors != null ? anchors.clockContainer : null),
        shallowTreeSignatureExcluding(anchors != null ? anchors.battery : null, anchors != null ? anchors.clockContainer : null),
        notificationRootSignature(anchors != null ? anchors.notificationRoot : null),
        viewSignatureOrZero(anchors != null ? anchors.carrierView : null),
        statusSignature,
        notificationSignature,
        chipSignature
    );
  }

  /**
   * Hashes the bounds of the AOD source container and of the AOD status area, using seed 17 and
   * multiplier 31, with 0 for any missing bounds. Without this, a moved AOD container would go
   * unnoticed, because the source lists hash sizes but not positions.
   */
  private int aodLayoutAnchorSignature(View statusContainer, RootAnchors anchors, SceneKey sceneKey, SbtSettings settings) {
    if (statusContainer == null) return 0;
    boolean aodIcons = sceneKey != null && isAodIconNotificationStyle(sceneKey, settings);
    ViewGroup sourceContainer = aodIcons
        ? LockscreenCardsNotificationIconSourceStore.sourceContainerForAodIconsRoot(statusContainer)
        : LockscreenCardsNotificationIconSourceStore.sourceContainerForRoot(statusContainer);
    Bounds sourceBounds = aodIcons
        ? LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForAodIconsRoot(statusContainer)
        : LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(statusContainer);
    // Only in the non-icon style, when the store has no bounds, does it fall back to the
    // notification root's bounds relative to the container.
    if (!aodIcons && sourceBounds == null) {
      sourceBounds = ViewGeometry.boundsRelativeTo(statusContainer, anchors != null ? anchors.notificationRoot : null);
    }
    Bounds statusBounds = AodStatusbarSourceStore.statusBoundsForRoot(statusContainer, sourceContainer);
    int signature = 17;
    signature = signature * 31 + (sourceBounds != null ? sourceBounds.signature() : 0);
    signature = signature * 31 + (statusBounds != null ? statusBounds.signature() : 0);
    return signature;
  }

  /**
   * Revalidates the chips from base against the current tree and returns after the first hit, so
   * each list gets at most one entry. Chips from statusChips are reused as they are. Leaving both
   * lists empty tells collectChips to fall back to a full scan.
   */
  private void collectKnownStatusChipSnapshotViews(
      View statusContainer,
      CollectedIcons base,
      ArrayList<SnapshotSource> chips,
      ArrayList<SnapshotSource> metrics) {
    if (statusContainer == null || base == null || chips == null || metrics == null) return;
    if (base.statusChips != null) {
      for (SnapshotSource source : base.statusChips) {
        if (isKnownStatusChipSnapshotSource(statusContainer, source)) {
          chips.add(source);
          metrics.add(source);
          return;
        }
      }
    }
    if (base.statusChipMetrics != null) {
      for (SnapshotSource source : base.statusChipMetrics) {
        if (isKnownStatusChipSnapshotSource(statusContainer, source)) {
          // The chip is rebuilt twice from the live view, so both lists get separate records with
          // fresh bounds instead of a possibly stale override.
          chips.add(statusChipSource(statusContainer, source.view()));
          metrics.add(statusChipSource(statusContainer, source.view()));
          return;
        }
        // Only the first usable metric source is kept.
        if (isStatusChipMetricCandidate(statusContainer, source.view(), true)
            && hasRenderableStatusChipContent(source.view())) {
          metrics.add(source);
          return;
        }
      }
    }
  }

  /**
   * Walks the tree breadth-first (removeFirst, addLast), so each anchor takes the shallowest
   * match. statusRoot is the exception: it takes the lowest priority value found anywhere, and
   * among equal priorities the first one in walk order wins. Example: statusIcons at depth 2 and
   * system_icon_area at depth 4 give statusRoot = system_icon_area.
   */
  private RootAnchors discoverAnchors(View statusContainer) {
    ArrayDeque<View> stack = new ArrayDeque<>();
    stack.add(statusContainer);
    View clockContainer = null;
    TextView clockView = null;
    View statusEndContent = null;
    View statusRoot = null;
    int statusRootPriority = Integer.MAX_VALUE;
    View statusIcons = null;
    View battery = null;
    View notificationRoot = null;
    TextView carrierView = null;
    while (!stack.isEmpty()) {
      View view = stack.removeFirst();
      String idName = ViewIdNames.idName(view);
      if (clockContainer == null && idName.equals("left_clock_container")) clockContainer = view;
      if (clockView == null && view instanceof TextView && isStatusbarClockView((TextView) view)) {
        clockView = (TextView) view;
      }
      if (statusEndContent == null && idName.equals("status_bar_end_side_content")) statusEndContent = view;
      int candidatePriority = statusRootPriority(idName);
      if (candidatePriority < statusRootPriority) {
        statusRoot = view;
        statusRootPriority = candidatePriority;
      }
      if (statusIcons == null && idName.equals("statusIcons")) statusIcons = view;
      if (battery == null && idName.equals("battery")) battery = view;
      if (notificationRoot == null && isNotificationRootCandidate(view, idName)) {
        notificationRoot = view;
      }
      if (carrierView == null && view instanceof TextView && isCarrierTextView((TextView) view)) {
        carrierView = (TextView) view;
      }
      // Stops early only once all eight anchors are found and the best possible status root
      // (priority 0) is in hand. Otherwise the whole tree is walked.
      if (clockContainer != null && clockView != null && statusRootPriority == 0 && statusEndContent != null && statusIcons != null && battery != null && notificationRoot != null && carrierView != null) {
        break;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          View child = group.getChildAt(i);
          if (child != null) stack.addLast(child);
        }
      }
    }
    return new RootAnchors(clockContainer, clockView, statusRoot, statusEndContent, statusIcons, battery, notificationRoot, carrierView);
  }

  /**
   * Matches on the runtime class name: any class containing QSClockIndicatorView, or exactly the
   * systemui Clock class. A subclass of Clock under another name does not match.
   */
  private boolean isStatusbarClockView(TextView view) {
    String className = view.getClass().getName();
    return className.contains("QSClockIndicatorView")
        || className.equals("com.android.systemui.statusbar.policy.Clock");
  }

  /**
   * The id or class must contain "carrier" in any case, and the label must be non-empty, so an
   * empty carrier view is passed over and a later one can win.
   */
  private boolean isCarrierTextView(TextView view) {
    if (view == null) return false;
    String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
    String className = view.getClass().getName().toLowerCase(Locale.ROOT);
    CharSequence text = view.getText();
    return (idName.contains("carrier") || className.contains("carrier")) && text != null && text.length() > 0;
  }

  /**
   * A lower value is a better status root. Integer.MAX_VALUE means the view is not a root at all,
   * so it can never replace an earlier choice in discoverAnchors.
   */
  private int statusRootPriority(String idName) {
    if (idName.equals("system_icon_area")) return 0;
    if (idName.equals("status_bar_end_side_content")) return 1;
    if (idName.equals("statusIcons")) return 2;
    return Integer.MAX_VALUE;
  }

  /**
   * Matches one of the listed resource id names, or a class name containing one of two container
   * class fragments.
   */
  private boolean isNotificationRootCandidate(View view, String idName) {
    return idName.equals("notificationIcons")
        || idName.equals("notification_icononly_container")
        || idName.equals("notification_icononly_area")
        || idName.equals("keyguard_icononly_container_view")
        || idName.equals("common_notification_widget")
        || (view != null && (view.getClass().getName().contains("NotificationIconsOnlyContainer") || view.getClass().getName().contains("SecShelfNotificationIconContainer")));
  }

  private void collectStatusSnapshotViews(View view, ArrayList<SnapshotSource> out) {
    collectStatusSnapshotViews(view, out, false);
  }

  /**
   * Pre-order depth-first scan. Views owned by this runtime are skipped along with their subtrees.
   * Atomic candidates (ImageViews, battery and signal views) are not descended, so a composite
   * icon is captured whole. Non-atomic candidates are added and also descended, so a container and
   * its children can both appear.
   */
  private void collectStatusSnapshotViews(View view, ArrayList<SnapshotSource> out, boolean allowTransparentAodIcons) {
    if (ViewGeometry.isOwnedRuntimeView(view)) return;
    // The transparent test runs only when the normal test fails, and only for AOD scans.
    boolean candidate = isStatusSnapshotCandidate(view, false)
        || (allowTransparentAodIcons && isStatusSnapshotCandidate(view, true));
    // Modern signal containers are taken whole and never descended into.
    if (isModernSignalContainer(view)) {
      if (candidate) out.add(new SnapshotSource(view, SnapshotMode.VIEW));
      return;
    }
    if (candidate) {
      out.add(new SnapshotSource(view, SnapshotMode.VIEW));
      if (isAtomicStatusSource(view)) return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectStatusSnapshotViews(group.getChildAt(i), out, allowTransparentAodIcons);
      }
    }
  }

  /**
   * Reorders the sources under statusIcons to follow the active slot list from
   * StatusIconSlotVisibilityStore. Collected slots keep their view but get row-laid bounds. Slots
   * that were not collected are added from the raw child when it has a drawable. Slots with
   * neither are dropped. The reordered block replaces the statusIcons sources where the first of
   * them appeared, and other sources keep their positions.
   */
  private void mergeActiveHiddenStatusSources(View statusContainer, View statusIcons, ArrayList<SnapshotSource> sources) {
    if (statusContainer == null || statusIcons == null || sources == null) return;
    ArrayList<String> desiredSlots = StatusIconSlotVisibilityStore.activeSlotList();
    if (desiredSlots.isEmpty()) return;

    // A slot name can map to one source only; when two sources report the same slot, the later one
    // wins.
    LinkedHashMap<String, SnapshotSource> sourcesBySlot = new LinkedHashMap<>();
    for (SnapshotSource source : sources) {
      if (source == null || !ViewGeometry.isDescendantOf(source.view(), statusIcons)) continue;
      String slot = reflectString(source.view(), "getSlot", "mSlot", "slot");
      if (!slot.isEmpty()) sourcesBySlot.put(slot, source);
    }

    LinkedHashMap<String, View> rawsBySlot = new LinkedHashMap<>();
    for (View child : directChildren(statusIcons)) {
      String slot = reflectString(child, "getSlot", "mSlot", "slot");
      if (!slot.isEmpty() && isDrawableStatusIconView(child)) rawsBySlot.put(slot, child);
    }

    ArrayList<SnapshotSource> ordered = new ArrayList<>();
    int slotIndex = 0;
    // The representative square sets the row origin and the slot pitch. Example: left 100, height
    // 40 puts slot index 2 at x = 180, on the same top.
    Bounds representative = representativeStatusIconBounds(statusContainer, statusIcons, sources);
    int slotSize = Math.max(1, representative.height);
    for (String slot : desiredSlots) {
      SnapshotSource source = sourcesBySlot.get(slot);
      if (source != null) {
        ordered.add(orderedStatusSource(statusContainer, source, representative, slotIndex, slotSize));
        slotIndex++;
        continue;
      }
      View raw = rawsBySlot.get(slot);
      if (raw == null) continue;
      int width = syntheticStatusIconWidth(raw, slotSize);
      int height = syntheticStatusIconHeight(raw, slotSize);
      Bounds bounds = orderedStatusBounds(representative, slotIndex, width, height);
      ordered.add(new SnapshotSource(raw, SnapshotMode.VIEW, slot, bounds));
      slotIndex++;
    }
    // Nothing matched the active slots, so the original list is left untouched.
    if (ordered.isEmpty()) return;

    ArrayList<SnapshotSource> merged = new ArrayList<>();
    boolean inserted = false;
    for (SnapshotSource source : sources) {
      if (source != null && ViewGeometry.isDescendantOf(source.view(), statusIcons)) {
        if (!inserted) {
          merged.addAll(ordered);
          inserted = true;
        }
        continue;
      }
      merged.add(source);
    }
    // If no source lay under statusIcons, the ordered block is appended at the end instead.
    if (!inserted) merged.addAll(ordered);
    sources.clear();
    sources.addAll(merged);
  }

  /**
   * Keeps the view, mode and key hint. It takes the size from the view's current bounds and uses
   * the slot size for a dimension that is not laid out.
   */
  private SnapshotSource orderedStatusSource(View statusContainer, SnapshotSource source, Bounds representative, int slotIndex, int fallbackSize) {
    Bounds sourceBounds = ViewGeometry.boundsRelativeTo(statusContainer, source.view());
    int width = sourceBounds != null && sourceBounds.width > 0 ? sourceBounds.width : fallbackSize;
    int height = sourceBounds != null && sourceBounds.height > 0 ? sourceBounds.height : fallbackSize;
    return new SnapshotSource(
        source.view(),
        source.mode(),
        source.keyHint(),
        orderedStatusBounds(representative, slotIndex, width, height)
    );
  }

  /**
   * x advances by the representative height per slot and all slots share its top; width and height
   * are clamped to at least 1. Example: left 10, height 24, slot 3, width 30 gives Bounds(82, top,
   * 30, height).
   */
  private Bounds orderedStatusBounds(Bounds representative, int slotIndex, int width, int height) {
    int useWidth = Math.max(1, width);
    int useHeight = Math.max(1, height);
    int slotSize = Math.max(1, representative.height);
    return new Bounds(representative.left + Math.max(0, slotIndex) * slotSize, representative.top, useWidth, useHeight);
  }

  /**
   * Mode "separate", also used when settings is null, only removes duplicate views. Any other mode
   * first keeps one mobile signal, then deduplicates. Lists shorter than two are left alone.
   */
  private void selectDualSimStatusSignals(ArrayList<SnapshotSource> sources, SbtSettings settings) {
    if (sources == null || sources.size() < 2) return;
    String mode = settings != null ? settings.systemIconDualSimSignalMode : "separate";
    if ("separate".equals(mode)) {
      deduplicateSameStatusSignalViews(sources);
      return;
    }
    selectMobileStatusSignal(sources, mode);
    deduplicateSameStatusSignalViews(sources);
  }

  /**
   * Only sources classified as wifi or mobile take part. Each view keeps one record, at the index
   * where it first appeared. A repeat overwrites that record only if it scores strictly higher,
   * and is then removed; i is decremented so the shifted next element is not skipped.
   */
  private void deduplicateSameStatusSignalViews(ArrayList<SnapshotSource> sources) {
    LinkedHashMap<View, Integer> seen = new LinkedHashMap<>();
    for (int i = 0; i < sources.size(); i++) {
      SnapshotSource source = sources.get(i);
      String kind = statusSignalKind(source);
      if (kind == null || source.view() == null) continue;
      Integer previousIndex = seen.get(source.view());
      if (previousIndex == null) {
        seen.put(source.view(), i);
        continue;
      }
      SnapshotSource previous = sources.get(previousIndex);
      if (statusSignalSourceScore(source) > statusSignalSourceScore(previous)) {
        sources.set(previousIndex, source);
      }
      sources.remove(i);
      i--;
    }
  }

  /**
   * Collects the indexes of mobile signals, leaving out radio-technology badges, and needs at
   * least two. It removes every one except the selected one, walking backwards so the stored
   * indexes stay valid. Each removed signal's visible network-type badge is appended at the end so
   * the badge survives.
   */
  private void selectMobileStatusSignal(ArrayList<SnapshotSource> sources, String mode) {
    ArrayList<Integer> mobileIndexes = new ArrayList<>();
    for (int i = 0; i < sources.size(); i++) {
      String kind = statusSignalKind(sources.get(i));
      if (kind != null && kind.startsWith("mobile") && !isMobileRadioTechnologySource(sources.get(i).view())) {
        mobileIndexes.add(i);
      }
    }
    if (mobileIndexes.size() < 2) return;
    int selected = selectedMobileStatusSignalIndex(sources, mobileIndexes, mode);
    ArrayList<SnapshotSource> relocatedRadioSources = new ArrayList<>();
    for (int i = mobileIndexes.size() - 1; i >= 0; i--) {
      int index = mobileIndexes.get(i);
      if (index == selected) continue;
      SnapshotSource radioSource = mobileRadioTechnologyChildSource(sources.get(index));
      if (radioSource != null) relocatedRadioSources.add(radioSource);
      sources.remove(index);
    }
    sources.addAll(relocatedRadioSources);
  }

  /**
   * "second" takes index 1, "strongest"/"weakest" compare strength, and "data"/"phone" search the
   * text for role hints. A mode that finds nothing, or an unrecognized mode, falls back to the
   * first mobile signal.
   */
  private int selectedMobileStatusSignalIndex(ArrayList<SnapshotSource> sources, ArrayList<Integer> mobileIndexes, String mode) {
    if ("second".equals(mode)) return mobileIndexes.get(1);
    if ("strongest".equals(mode) || "weakest".equals(mode)) {
      int bestByStrength = selectedBySignalStrength(sources, mobileIndexes, "strongest".equals(mode));
      if (bestByStrength >= 0) return bestByStrength;
    }
    if ("data".equals(mode)) {
      int data = selectedByRole(sources, mobileIndexes, "data");
      if (data >= 0) return data;
    }
    if ("phone".equals(mode)) {
      int phone = selectedByRole(sources, mobileIndexes, "phone", "voice", "call");
      if (phone >= 0) return phone;
    }
    return mobileIndexes.get(0);
  }

  /**
   * Skips signals of unknown strength (-1), and ties keep the earlier signal. Returns -1 when no
   * strength is known, which sends the caller to its fallback.
   */
  private int selectedBySignalStrength(ArrayList<SnapshotSource> sources, ArrayList<Integer> mobileIndexes, boolean strongest) {
    int selected = -1;
    int selectedStrength = 0;
    for (int index : mobileIndexes) {
      int strength = signalStrength(sources.get(index));
      if (strength < 0) continue;
      if (selected < 0 || (strongest && strength > selectedStrength) || (!strongest && strength < selectedStrength)) {
        selected = index;
        selectedStrength = strength;
      }
    }
    return selected;
  }

  /**
   * Returns the first mobile source, in list order, whose combined text contains any hint, or -1.
   */
  private int selectedByRole(ArrayList<SnapshotSource> sources, ArrayList<Integer> mobileIndexes, String... hints) {
    for (int index : mobileIndexes) {
      String text = statusSignalText(sources.get(index)).toLowerCase(Locale.ROOT);
      for (String hint : hints) {
        if (text.contains(hint)) return index;
      }
    }
    return -1;
  }

  /**
   * "mobile2" must be tested before "mobile", which it contains. Wi-Fi is tested first, so text
   * naming both wifi and mobile counts as wifi.
   */
  private String statusSignalKind(SnapshotSource source) {
    String text = statusSignalText(source).toLowerCase(Locale.ROOT);
    if (text.contains("wifi")) return "wifi";
    if (text.contains("mobile2")) return "mobile2";
    if (text.contains("mobile")) return "mobile";
    return null;
  }

  /**
   * Joins the key hint, slot, id name, content description and class name, then the id,
   * description and class of up to three ancestors. Including ancestors lets a bare child inside a
   * mobile group still classify as mobile.
   */
  private String statusSignalText(SnapshotSource source) {
    View view = source != null ? source.view() : null;
    if (view == null) return "";
    StringBuilder out = new StringBuilder();
    out.append(safeText(source.keyHint())).append(' ');
    out.append(reflectString(view, "getSlot", "mSlot", "slot")).append(' ');
    out.append(ViewIdNames.idName(view)).append(' ');
    CharSequence description = view.getContentDescription();
    if (description != null) out.append(description).append(' ');
    out.append(view.getClass().getName()).append(' ');
    ViewParent parent = view.getParent();
    for (int depth = 0; parent instanceof View && depth < 3; depth++) {
      View parentView = (View) parent;
      out.append(ViewIdNames.idName(parentView)).append(' ');
      CharSequence parentDescription = parentView.getContentDescription();
      if (parentDescription != null) out.append(parentDescription).append(' ');
      out.append(parentView.getClass().getName()).append(' ');
      parent = parentView.getParent();
    }
    return out.toString();
  }

  /**
   * Matches id or class fragments for type badges, or a content description that is exactly one
   * known label.
   */
  private boolean isMobileRadioTechnologySource(View view) {
    if (view == null) return false;
    String id = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
    String className = view.getClass().getName().toLowerCase(Locale.ROOT);
    CharSequence contentDescription = view.getContentDescription();
    String text = contentDescription != null ? contentDescription.toString().toLowerCase(Locale.ROOT) : "";
    return id.contains("mobile_type")
        || id.contains("network_type")
        || id.contains("data_type")
        || className.contains("mobiletype")
        || className.contains("networktype")
        || className.contains("datatype")
        || isRadioTechnologyText(text);
  }

  /**
   * Exact whole-string matches only, so a description such as "LTE connected" is not treated as a
   * badge.
   */
  private boolean isRadioTechnologyText(String text) {
    if (text == null || text.isEmpty()) return false;
    String lower = text.toLowerCase(Locale.ROOT);
    return lower.equals("5g")
        || lower.equals("4g")
        || lower.equals("4g+")
        || lower.equals("3g")
        || lower.equals("2g")
        || lower.equals("lte")
        || lower.equals("h+")
        || lower.equals("nr");
  }

  /**
   * Wraps the first visible, sized badge below the removed signal under the key hint
   * "mobile_type"; returns null for non-group views.
   */
  private SnapshotSource mobileRadioTechnologyChildSource(SnapshotSource source) {
    View view = source != null ? source.view() : null;
    if (!(view instanceof ViewGroup)) return null;
    View child = firstMobileRadioTechnologyChild((ViewGroup) view);
    return child != null ? new SnapshotSource(child, SnapshotMode.VIEW, "mobile_type") : null;
  }

  /**
   * Depth-first, first match wins. A matching child that is hidden or has no size is still
   * searched for nested matches.
   */
  private View firstMobileRadioTechnologyChild(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (isMobileRadioTechnologySource(child)
          && child.getVisibility() == View.VISIBLE
          && measuredWidth(child) > 0
          && measuredHeight(child) > 0) {
        return child;
      }
      if (child instanceof ViewGroup) {
        View nested = firstMobileRadioTechnologyChild((ViewGroup) child);
        if (nested != null) return nested;
      }
    }
    return null;
  }

  /**
   * Prefers a bar count parsed from the signal text and falls back to the ImageView drawable's
   * level; -1 means unknown. Example: a description "signal 3 bars" yields 3.
   */
  private int signalStrength(SnapshotSource source) {
    int levelFromText = parseSignalBars(statusSignalText(source).toLowerCase(Locale.ROOT));
    if (levelFromText >= 0) return levelFromText;
    Drawable drawable = null;
    View view = source != null ? source.view() : null;
    if (view instanceof ImageView) drawable = ((ImageView) view).getDrawable();
    if (drawable != null) return drawable.getLevel();
    return -1;
  }

  /**
   * Returns the first single digit whose next nine characters contain "bar" or "level". Example:
   * "10 bars" reads '1', whose tail "0 bars" contains "bar", so it returns 1.
   */
  private int parseSignalBars(String text) {
    if (text == null || text.isEmpty()) return -1;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (!Character.isDigit(ch)) continue;
      int value = Character.digit(ch, 10);
      String tail = text.substring(i + 1, Math.min(text.length(), i + 10));
      if (tail.contains("bar") || tail.contains("level")) return value;
    }
    return -1;
  }

  /**
   * The score is the laid-out area plus a tier bonus: 1,000,000 for modern signal containers and
   * 100,000 for legacy signal classes. A container of any realistic size therefore outranks a bare
   * icon.
   */
  private int statusSignalSourceScore(SnapshotSource source) {
    View view = source != null ? source.view() : null;
    if (view == null) return 0;
    String className = view.getClass().getName();
    int area = Math.max(0, view.getWidth()) * Math.max(0, view.getHeight());
    if (isModernSignalContainer(view)) return area + 1_000_000;
    if (className.contains("StatusBarMobile") || className.contains("StatusBarWifi")) return area + 100_000;
    return area;
  }

  /**
   * Uses the laid-out or measured width first, then the drawable width plus padding, then the slot
   * size.
   */
  private int syntheticStatusIconWidth(View view, int slotSize) {
    int measuredWidth = measuredWidth(view);
    if (measuredWidth > 0) return measuredWidth;
    int drawableWidth = drawableWidth(view);
    if (drawableWidth > 0) return normalizedStatusIconWidth(drawableWidth, slotSize);
    return Math.max(1, slotSize);
  }

  /**
   * For drawable status icon views, resets the width to drawable width plus padding derived from
   * the height. The left, top and height come from any override, so positions set by the merge
   * step are kept. Example: height 40 gives padding round(3.6) = 4, and a 30 px drawable becomes
   * width 34.
   */
  private void normalizeStatusIconSourceBounds(View statusContainer, ArrayList<SnapshotSource> sources) {
    if (statusContainer == null || sources == null || sources.isEmpty()) return;
    for (int i = 0; i < sources.size(); i++) {
      SnapshotSource source = sources.get(i);
      if (source == null || source.mode() != SnapshotMode.VIEW || !isDrawableStatusIconView(source.view())) continue;
      Bounds bounds = source.boundsOverride() != null
          ? source.boundsOverride()
          : ViewGeometry.boundsRelativeTo(statusContainer, source.view());
      if (bounds == null || bounds.height <= 0) continue;
      int drawableWidth = drawableWidth(source.view());
      if (drawableWidth <= 0) continue;
      int measuredWidth = normalizedStatusIconWidth(drawableWidth, bounds.height);
      if (measuredWidth == bounds.width) continue;
      sources.set(i, new SnapshotSource(
          source.view(),
          source.mode(),
          source.keyHint(),
          new Bounds(bounds.left, bounds.top, measuredWidth, bounds.height)
      ));
    }
  }

  /**
   * Runs only when the device is plugged in and chip hiding is off. All battery-like sources are
   * removed only if a usable chip is found. The chip is added as STATUS_CHIP with a fixed key
   * hint, and with no bounds override when its bounds are empty.
   */
  private void addSamsungBatteryStatusChipSource(
      View statusContainer,
      ArrayList<SnapshotSource> sources,
      SbtSettings settings) {
    if (statusContainer == null || sources == null || settings == null || settings.statusChipsHideAll || settings.statusChipsHideBattery) return;
    if (!isDevicePlugged(statusContainer.getContext())) return;
    View chip = samsungBatteryStatusChip(statusContainer);
    if (chip == null) return;
    removeBatteryStatusSources(sources);
    Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, chip);
    sources.add(new SnapshotSource(
        chip,
        SnapshotMode.STATUS_CHIP,
        "statusbartweak:charging_battery_chip",
        !validBounds(bounds) ? null : bounds));
  }

  /**
   * Breadth-first search that returns the first chip-class view with usable bounds.
   */
  private View samsungBatteryStatusChip(View statusContainer) {
    if (statusContainer == null) return null;
    ArrayDeque<View> stack = new ArrayDeque<>();
    stack.add(statusContainer);
    while (!stack.isEmpty()) {
      View view = stack.removeFirst();
      if (isSamsungBatteryStatusChip(view) && hasUsableSamsungBatteryStatusChipBounds(statusContainer, view)) return view;
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          View child = group.getChildAt(i);
          if (child != null) stack.addLast(child);
        }
      }
    }
    return null;
  }

  /**
   * The view must be attached, VISIBLE, and either non-transparent or holding a visible
   * descendant. Its top must lie within the container height, and it must be narrower than half
   * the container. Example: in a 1080 px container the chip must be under 540 px wide.
   */
  private boolean hasUsableSamsungBatteryStatusChipBounds(View statusContainer, View view) {
    if (statusContainer == null || view == null || view == statusContainer) return false;
    if (!view.isAttachedToWindow() || view.getVisibility() != View.VISIBLE) return false;
    if (view.getAlpha() <= 0f && !hasVisibleStatusChipContent(view)) return false;
    Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, view);
    return validBounds(bounds)
        && bounds.top >= 0
        && bounds.top <= statusContainer.getHeight()
        && bounds.width < statusContainer.getWidth() / 2;
  }

  private boolean validBounds(Bounds bounds) {
    return bounds != null && bounds.width > 0 && bounds.height > 0;
  }

  /**
   * Removes from the end backwards, so indexes not yet visited do not shift.
   */
  private void removeBatteryStatusSources(ArrayList<SnapshotSource> sources) {
    if (sources == null || sources.isEmpty()) return;
    for (int i = sources.size() - 1; i >= 0; i--) {
      if (isBatteryStatusSource(sources.get(i))) sources.remove(i);
    }
  }

  /**
   * Looks for "battery", case-insensitively, across the key hint, slot, id name and class name
   * joined with ';'.
   */
  private boolean isBatteryStatusSource(SnapshotSource source) {
    View view = source != null ? source.view() : null;
    StringBuilder out = new StringBuilder();
    append(out, source != null ? source.keyHint() : null);
    append(out, reflectString(view, "getSlot", "mSlot", "slot"));
    append(out, view != null ? ViewIdNames.idName(view) : null);
    append(out, view != null ? view.getClass().getName() : null);
    return out.toString().toLowerCase(Locale.ROOT).contains("battery");
  }

  private boolean isSamsungBatteryStatusChip(View view) {
    return view != null && view.getClass().getName().contains("SamsungBatteryStatusChip");
  }

  /**
   * Returns 1 while plugged in and 0 otherwise, or with no container.
   */
  private int batteryChargingSignature(View statusContainer) {
    return statusContainer != null && isDevicePlugged(statusContainer.getContext()) ? 1 : 0;
  }

  /**
   * Counts as plugged when EXTRA_PLUGGED is non-zero or the status is charging or full. With no
   * sticky battery intent, it reports not plugged.
   */
  private boolean isDevicePlugged(Context context) {
    Intent battery = batteryIntent(context);
    if (battery == null) return false;
    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        || status == BatteryManager.BATTERY_STATUS_CHARGING
        || status == BatteryManager.BATTERY_STATUS_FULL;
  }

  /**
   * Reads the last sticky ACTION_BATTERY_CHANGED broadcast through BroadcastReceiverSupport; null
   * context gives null.
   */
  private Intent batteryIntent(Context context) {
    if (context == null) return null;
    return BroadcastReceiverSupport.readExportedSticky(context,
        BroadcastReceiverSupport.filter(Intent.ACTION_BATTERY_CHANGED));
  }

  private void append(StringBuilder out, String value) {
    if (out == null || value == null || value.isEmpty()) return;
    out.append(';').append(value);
  }

  private int normalizedStatusIconWidth(int drawableWidth, int slotSize) {
    int padding = statusIconHorizontalPadding(slotSize);
    return Math.max(1, drawableWidth + padding);
  }

  /**
   * The padding is 9% of the slot size, rounded and at least 1. Example: slot 44 gives round(3.96)
   * = 4.
   */
  private int statusIconHorizontalPadding(int slotSize) {
    return Math.max(1, Math.round(Math.max(1, slotSize) * 0.09f));
  }

  /**
   * Prefers the drawable's current bounds width and uses the intrinsic width when the bounds are
   * empty. An intrinsic -1 (no size) is clamped to 0.
   */
  private int drawableWidth(View view) {
    Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
    if (drawable == null) return 0;
    int width = drawable.getBounds().width();
    return width > 0 ? width : Math.max(0, drawable.getIntrinsicWidth());
  }

  private int syntheticStatusIconHeight(View view, int slotSize) {
    int measuredHeight = measuredHeight(view);
    if (measuredHeight > 0) return measuredHeight;
    return Math.max(1, slotSize);
  }

  /**
   * Tries the laid-out width, then the measured width, then a positive layout-param width.
   * MATCH_PARENT and WRAP_CONTENT are negative constants, so they yield 0.
   */
  private int measuredWidth(View view) {
    if (view == null) return 0;
    if (view.getWidth() > 0) return view.getWidth();
    if (view.getMeasuredWidth() > 0) return view.getMeasuredWidth();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    return params != null && params.width > 0 ? params.width : 0;
  }

  private int measuredHeight(View view) {
    if (view == null) return 0;
    if (view.getHeight() > 0) return view.getHeight();
    if (view.getMeasuredHeight() > 0) return view.getMeasuredHeight();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    return params != null && params.height > 0 ? params.height : 0;
  }

  /**
   * Returns the non-null direct children in order, or an empty list for a non-group view.
   */
  private ArrayList<View> directChildren(View view) {
    ArrayList<View> result = new ArrayList<>();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        if (child != null) result.add(child);
      }
    }
    return result;
  }

  /**
   * Uses the first source under statusIcons with positive size, as a square at its position sized
   * by its height. It then tries statusIcons' own bounds, and finally a 32 px square at the
   * origin.
   */
  private Bounds representativeStatusIconBounds(View statusContainer, View statusIcons, ArrayList<SnapshotSource> sources) {
    if (sources != null) {
      for (SnapshotSource source : sources) {
        if (source == null || !ViewGeometry.isDescendantOf(source.view(), statusIcons)) continue;
        Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, source.view());
        if (bounds != null && bounds.width > 0 && bounds.height > 0) {
          int size = Math.max(1, bounds.height);
          return new Bounds(bounds.left, bounds.top, size, size);
        }
      }
    }
    Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, statusIcons);
    if (bounds != null && bounds.height > 0) {
      int size = Math.max(1, bounds.height);
      return new Bounds(bounds.left, bounds.top, size, size);
    }
    return new Bounds(0, 0, 32, 32);
  }

  /**
   * Requires both a class name containing StatusBarIconView and an ImageView that currently has a
   * drawable.
   */
  private boolean isDrawableStatusIconView(View view) {
    return view != null
        && view.getClass().getName().contains("StatusBarIconView")
        && ((view instanceof ImageView) && ((ImageView) view).getDrawable() != null);
  }

  /**
   * Recognized by class name fragment only; these containers count as atomic signal sources.
   */
  private boolean isModernSignalContainer(View view) {
    String className = view.getClass().getName();
    return className.contains("ModernStatusBarWifiView") || className.contains("ModernStatusBarMobileView");
  }

  /**
   * A candidate is added without being descended. It is filtered out only when its key is known,
   * the active-key store has a snapshot, and that key is not active. With no key or no snapshot,
   * the icon is kept.
   */
  private void collectNotificationSnapshotViews(View view, ArrayList<SnapshotSource> out) {
    if (isNotificationSnapshotCandidate(view)) {
      String key = NotificationKeyReflection.keyForIconView(view);
      if (key == null || !NotificationActiveKeyStore.hasSnapshot() || NotificationActiveKeyStore.isActive(key)) {
        out.add(new SnapshotSource(view, SnapshotMode.NOTIFICATION_DRAWABLE, key));
      }
      return;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectNotificationSnapshotViews(group.getChildAt(i), out);
      }
    }
  }

  /**
   * Breadth-first scan. The first full chip candidate goes into both lists and ends the scan.
   * Before that, the first metric candidate seen is recorded, so metricOut can end up with that
   * metric followed by the chip.
   */
  private void collectStatusChipSnapshotViews(
      View root,
      ArrayList<SnapshotSource> out,
      ArrayList<SnapshotSource> metricOut) {
    if (root == null || out == null || metricOut == null) return;
    ArrayDeque<View> stack = new ArrayDeque<>();
    stack.add(root);
    while (!stack.isEmpty()) {
      View view = stack.removeFirst();
      if (isStatusChipSnapshotCandidate(root, view, false)) {
        SnapshotSource source = statusChipSource(root, view);
        out.add(source);
        metricOut.add(source);
        return;
      }
      if (metricOut.isEmpty() && isStatusChipMetricCandidate(root, view, false)) {
        metricOut.add(statusChipSource(root, view));
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          stack.addLast(group.getChildAt(i));
        }
      }
    }
  }

  /**
   * Takes bounds relative to the container, and grows them to the measured size when the measured
   * size is larger; left and top are kept. Example: laid out 80x30, measured 96x30, gives 96x30.
   * Empty bounds give no override.
   */
  private SnapshotSource statusChipSource(View statusContainer, View chip) {
    Bounds measured = ViewGeometry.boundsRelativeTo(statusContainer, chip);
    if (measured == null || measured.width <= 0 || measured.height <= 0) {
      return new SnapshotSource(chip, SnapshotMode.STATUS_CHIP);
    }
    int measuredWidth = chip.getMeasuredWidth();
    int measuredHeight = chip.getMeasuredHeight();
    Bounds override = measuredWidth > measured.width || measuredHeight > measured.height
        ? new Bounds(
            measured.left,
            measured.top,
            Math.max(measured.width, measuredWidth),
            Math.max(measured.height, measuredHeight))
        : measured;
    return new SnapshotSource(chip, SnapshotMode.STATUS_CHIP, null, override);
  }

  /**
   * A chip from an earlier pass is still valid only if it is a STATUS_CHIP, VISIBLE, attached and
   * inside the container. It must not be force-hidden, must not be an inactive call chip, and must
   * still match the chip class rules with text. Its bounds must also still fit the container.
   */
  private boolean isKnownStatusChipSnapshotSource(View statusContainer, SnapshotSource source) {
    if (source == null
        || source.mode() != SnapshotMode.STATUS_CHIP
        || statusContainer == null) {
      return false;
    }
    View chip = source.view();
    if (chip == null
        || chip == statusContainer
        || chip.getVisibility() != View.VISIBLE
        || !chip.isAttachedToWindow()
        || !ViewGeometry.isDescendantOf(chip, statusContainer)
        || ReflectionSupport.getBooleanField(chip, "sbtStatusChipForcedHidden", false)
        || StatusChipCallSupport.isInactiveCallChip(chip)
        || !isStatusChipCandidate(chip)
        || !hasRenderableStatusChipContent(chip)) {
      return false;
    }
    Bounds bounds = source.boundsOverride() != null
        ? source.boundsOverride()
        : ViewGeometry.boundsRelativeTo(statusContainer, chip);
    return bounds != null
        && bounds.width > 0
        && bounds.height > 0
        && bounds.top >= 0
        && bounds.top <= statusContainer.getHeight()
        && bounds.width < statusContainer.getWidth() / 2;
  }

  /**
   * Transparent chips pass only when they have text. Width must be under half the container, and
   * the top must lie within its height. The ancestor walk rejects a candidate nested inside
   * another candidate below the container, so only the outermost chip counts.
   */
  private boolean isStatusChipSnapshotCandidate(View statusContainer, View view, boolean allowTransparentMetric) {
    if (view == null || view == statusContainer || view.getVisibility() != View.VISIBLE) return false;
    if (!allowTransparentMetric && view.getAlpha() <= 0f && !hasRenderableStatusChipContent(view)) return false;
    if (ReflectionSupport.getBooleanField(view, "sbtStatusChipForcedHidden", false)) return false;
    if (StatusChipCallSupport.isInactiveCallChip(view)) return false;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    if (width <= 0 || height <= 0 || statusContainer == null || width >= statusContainer.getWidth() / 2) return false;
    Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, view);
    if (bounds == null
        || bounds.top < 0
        || bounds.top > statusContainer.getHeight()
        || !isStatusChipCandidate(view)
        || !hasRenderableStatusChipContent(view)) {
      return false;
    }
    ViewParent parent = view.getParent();
    while (parent instanceof View) {
      View parentView = (View) parent;
      if (parentView == statusContainer) break;
      if (isStatusChipCandidate(parentView)) return false;
      parent = parentView.getParent();
    }
    return true;
  }

  /**
   * Searches descendants breadth-first, not the root itself, for a VISIBLE TextView with alpha
   * above zero, non-empty text and positive size. A root that is not a group returns false.
   */
  private boolean hasRenderableStatusChipContent(View root) {
    if (!(root instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) root;
    ArrayDeque<View> stack = new ArrayDeque<>();
    for (int i = 0; i < group.getChildCount(); i++) stack.addLast(group.getChildAt(i));
    while (!stack.isEmpty()) {
      View child = stack.removeFirst();
      if (child == null) continue;
      if (child instanceof TextView) {
        TextView text = (TextView) child;
        if (child.getVisibility() == View.VISIBLE
            && child.getAlpha() > 0f
            && text.getText() != null
            && text.getText().length() > 0) {
          int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
          int height = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
          if (width > 0 && height > 0) return true;
        }
      }
      if (child instanceof ViewGroup) {
        ViewGroup childGroup = (ViewGroup) child;
        for (int i = 0; i < childGroup.getChildCount(); i++) stack.addLast(childGroup.getChildAt(i));
      }
    }
    return false;
  }

  /**
   * Like the renderable check, but any visible, non-transparent, sized descendant counts, text or
   * not.
   */
  private boolean hasVisibleStatusChipContent(View root) {
    if (!(root instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) root;
    ArrayDeque<View> stack = new ArrayDeque<>();
    for (int i = 0; i < group.getChildCount(); i++) stack.addLast(group.getChildAt(i));
    while (!stack.isEmpty()) {
      View child = stack.removeFirst();
      if (child == null) continue;
      if (child.getVisibility() == View.VISIBLE && child.getAlpha() > 0f) {
        int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
        int height = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
        if (width > 0 && height > 0) return true;
      }
      if (child instanceof ViewGroup) {
        ViewGroup childGroup = (ViewGroup) child;
        for (int i = 0; i < childGroup.getChildCount(); i++) stack.addLast(childGroup.getChildAt(i));
      }
    }
    return false;
  }

  /**
   * Same rules as the chip snapshot test except for the forced-hidden field. That lets a
   * force-hidden chip still provide size metrics.
   */
  private boolean isStatusChipMetricCandidate(View statusContainer, View view, boolean allowTransparentMetric) {
    if (view == null || view == statusContainer || statusContainer == null || view.getVisibility() != View.VISIBLE) return false;
    if (!allowTransparentMetric && view.getAlpha() <= 0f && !hasRenderableStatusChipContent(view)) return false;
    if (StatusChipCallSupport.isInactiveCallChip(view)) return false;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    if (width <= 0 || height <= 0 || width >= statusContainer.getWidth() / 2) return false;
    Bounds bounds = ViewGeometry.boundsRelativeTo(statusContainer, view);
    if (bounds == null
        || bounds.top < 0
        || bounds.top > statusContainer.getHeight()
        || !isStatusChipCandidate(view)
        || !hasRenderableStatusChipContent(view)) {
      return false;
    }
    ViewParent parent = view.getParent();
    while (parent instanceof View) {
      View parentView = (View) parent;
      if (parentView == statusContainer) break;
      if (isStatusChipCandidate(parentView)) return false;
      parent = parentView.getParent();
    }
    return true;
  }

  /**
   * Privacy indicators are excluded before the match. A candidate needs one of two class fragments
   * or the capsule id name, all compared in lowercase.
   */
  private boolean isStatusChipCandidate(View view) {
    String className = view.getClass().getName().toLowerCase(Locale.ROOT);
    String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
    if (className.contains("privacy") || idName.contains("privacy")) return false;
    return className.contains("touchinterceptframelayout")
        || className.contains("ongoingactivity")
        || "ongoing_activity_capsule".equals(idName);
  }

  /**
   * allowTransparent skips only the visibility check, never the size check. A view qualifies by id
   * (battery, wifi, mobile, signal), by a status-icon class fragment, or as an ImageView with no
   * id name.
   */
  private boolean isStatusSnapshotCandidate(View view, boolean allowTransparent) {
    if (ViewGeometry.isOwnedRuntimeView(view)) return false;
    if (!allowTransparent && view.getVisibility() != View.VISIBLE) return false;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    if (width <= 0 || height <= 0) return false;
    String idName = ViewIdNames.idName(view);
    if (idName.equals("battery") || containsAny(idName, "wifi", "mobile", "signal")) return true;
    String className = view.getClass().getName();
    if (className.contains("StatusBarIcon") || className.contains("StatusBarWifi") || className.contains("StatusBarMobile")
        || className.contains("StatusBarSignal") || className.contains("BatteryMeterView")) return true;
    return view instanceof ImageView && idName.isEmpty();
  }

  /**
   * Atomic sources are captured as a single snapshot and their children are never scanned.
   */
  private boolean isAtomicStatusSource(View view) {
    if (view instanceof ImageView) return true;
    String idName = ViewIdNames.idName(view);
    String className = view.getClass().getName();
    if (idName.equals("battery") || containsAny(idName, "wifi", "mobile", "signal")) return true;
    return className.contains("StatusBarWifi") || className.contains("StatusBarMobile") || className.contains("StatusBarSignal") || className.contains("BatteryMeterView");
  }

  /**
   * Text views and the views with id name status_bar_dot are excluded. Visible, sized views
   * qualify by an icon class fragment or as any ImageView.
   */
  private boolean isNotificationSnapshotCandidate(View view) {
    if (ViewGeometry.isOwnedRuntimeView(view)) return false;
    if (view instanceof TextView) return false;
    if (view.getVisibility() != View.VISIBLE) return false;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    if (width <= 0 || height <= 0) return false;
    String idName = ViewIdNames.idName(view);
    if (idName.equals("status_bar_dot")) return false;
    String className = view.getClass().getName();
    return className.contains("StatusBarIconView") || className.contains("IconView") || view instanceof ImageView;
  }

  /**
   * Only the haystack is lowercased, so needles must already be lowercase.
   */
  private boolean containsAny(String haystack, String... needles) {
    String value = haystack.toLowerCase(Locale.ROOT);
    for (String needle : needles) if (value.contains(needle)) return true;
    return false;
  }

  private static int viewSignatureOrZero(View view) {
    return view != null ? viewSignature(view) : 0;
  }

  /**
   * Hashes the root and its direct children only, skipping the excluded view, then adds the
   * counted children. A root that is itself excluded yields 0.
   */
  private static int shallowTreeSignatureExcluding(View root, View excluded) {
    if (root == null) return 0;
    if (root == excluded) return 0;
    int signature = viewSignature(root);
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      int childCount = 0;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        if (child == excluded) continue;
        childCount++;
        signature = signature * 31 + viewSignature(child);
      }
      signature = signature * 31 + childCount;
    }
    return signature;
  }

  /**
   * Unlike the shallow anchor hashes, this recurses through the whole notification subtree.
   */
  private static int notificationRootSignature(View root) {
    if (root == null) return 0;
    return sourceLayoutSignature(root);
  }

  /**
   * Folds the list size, then each source's mode ordinal and recursive view hash. Null or empty
   * gives 0.
   */
  private static int sourceLayoutListSignature(ArrayList<SnapshotSource> sources) {
    if (sources == null || sources.isEmpty()) return 0;
    int signature = 17;
    signature = signature * 31 + sources.size();
    for (SnapshotSource source : sources) {
      signature = signature * 31 + source.mode().ordinal();
      signature = signature * 31 + sourceLayoutSignature(source.view());
    }
    return signature;
  }

  /**
   * Recursive. Identity hashes make a replaced view differ even with the same geometry. Position
   * is not included, only size, state and drawable.
   */
  private static int sourceLayoutSignature(View view) {
    if (view == null) return 0;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    int signature = 17;
    signature = signature * 31 + System.identityHashCode(view);
    signature = signature * 31 + view.getClass().getName().hashCode();
    signature = signature * 31 + (view.isAttachedToWindow() ? 1 : 0);
    signature = signature * 31 + view.getId();
    signature = signature * 31 + view.getVisibility();
    signature = signature * 31 + width;
    signature = signature * 31 + height;
    CharSequence description = view.getContentDescription();
    signature = signature * 31 + (description != null ? description.toString().hashCode() : 0);
    if (view instanceof ImageView) {
      Drawable drawable = ((ImageView) view).getDrawable();
      signature = signature * 31 + drawableLayoutSignature(drawable);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      signature = signature * 31 + group.getChildCount();
      for (int i = 0; i < group.getChildCount(); i++) {
        signature = signature * 31 + sourceLayoutSignature(group.getChildAt(i));
      }
    }
    return signature;
  }

  /**
   * Uses the collected chip lists when there are any. Otherwise it hashes every chip candidate in
   * the tree, so a chip that appears before the next collection still changes the signature.
   */
  private int chipSourceSignature(View statusContainer, CollectedIcons icons) {
    int signature = 17;
    boolean hadSource = false;
    if (icons != null) {
      if (icons.statusChips != null && !icons.statusChips.isEmpty()) {
        signature = 17 * 31 + chipSourceListSignature(icons.statusChips);
        hadSource = true;
      }
      if (icons.statusChipMetrics != null && !icons.statusChipMetrics.isEmpty()) {
        signature = signature * 31 + chipSourceListSignature(icons.statusChipMetrics);
        hadSource = true;
      }
    }
    if (!hadSource) {
      signature = signature * 31 + statusChipCandidateSignature(statusContainer);
    }
    return signature;
  }

  /**
   * Breadth-first; each chip candidate with text, other than the container itself, contributes its
   * layout hash in walk order.
   */
  private int statusChipCandidateSignature(View statusContainer) {
    if (statusContainer == null) return 0;
    ArrayDeque<View> stack = new ArrayDeque<>();
    stack.add(statusContainer);
    int signature = 17;
    while (!stack.isEmpty()) {
      View view = stack.removeFirst();
      if (view != statusContainer
          && isStatusChipCandidate(view)
          && hasRenderableStatusChipContent(view)) {
        signature = signature * 31 + chipViewLayoutSignature(view);
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          stack.addLast(group.getChildAt(i));
        }
      }
    }
    return signature;
  }

  /**
   * Per source, folds the mode, whether text is renderable, and the layout hash; the list size
   * comes first.
   */
  private int chipSourceListSignature(ArrayList<SnapshotSource> sources) {
    if (sources == null || sources.isEmpty()) return 0;
    int signature = 17;
    signature = signature * 31 + sources.size();
    for (SnapshotSource source : sources) {
      signature = signature * 31 + source.mode().ordinal();
      signature = signature * 31 + (hasRenderableStatusChipContent(source.view()) ? 1 : 0);
      signature = signature * 31 + chipViewLayoutSignature(source.view());
    }
    return signature;
  }

  /**
   * Covers identity, class, id, visibility, alpha bits, top, size, vertical translation and
   * padding. It leaves out the horizontal position and the text.
   */
  private static int chipViewLayoutSignature(View view) {
    if (view == null) return 0;
    int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
    int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
    int signature = 17;
    signature = signature * 31 + System.identityHashCode(view);
    signature = signature * 31 + view.getClass().getName().hashCode();
    signature = signature * 31 + view.getId();
    signature = signature * 31 + view.getVisibility();
    signature = signature * 31 + Float.floatToIntBits(view.getAlpha());
    signature = signature * 31 + view.getTop();
    signature = signature * 31 + width;
    signature = signature * 31 + height;
    signature = signature * 31 + Math.round(view.getTranslationY());
    signature = signature * 31 + view.getPaddingLeft();
    signature = signature * 31 + view.getPaddingRight();
    signature = signature * 31 + view.getPaddingTop();
    signature = signature * 31 + view.getPaddingBottom();
    return signature;
  }

  /**
   * Hashes one view's identity, frame, measured size, scroll, translation, padding, description
   * and drawable state. Text views add their text, color, size, gravity, baseline and typeface
   * identity. Image views add their drawable.
   */
  private static int viewSignature(View view) {
    int signature = 17;
    signature = signature * 31 + System.identityHashCode(view);
    signature = signature * 31 + view.getClass().getName().hashCode();
    signature = signature * 31 + view.getId();
    signature = signature * 31 + view.getVisibility();
    signature = signature * 31 + Float.floatToIntBits(view.getAlpha());
    signature = signature * 31 + view.getLeft();
    signature = signature * 31 + view.getTop();
    signature = signature * 31 + view.getRight();
    signature = signature * 31 + view.getBottom();
    signature = signature * 31 + view.getMeasuredWidth();
    signature = signature * 31 + view.getMeasuredHeight();
    signature = signature * 31 + view.getScrollX();
    signature = signature * 31 + view.getScrollY();
    signature = signature * 31 + Math.round(view.getTranslationX());
    signature = signature * 31 + Math.round(view.getTranslationY());
    signature = signature * 31 + view.getPaddingLeft();
    signature = signature * 31 + view.getPaddingRight();
    signature = signature * 31 + view.getPaddingTop();
    signature = signature * 31 + view.getPaddingBottom();
    CharSequence contentDescription = view.getContentDescription();
    signature = signature * 31 + (contentDescription != null ? contentDescription.toString().hashCode() : 0);
    signature = signature * 31 + Arrays.hashCode(view.getDrawableState());
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      CharSequence text = textView.getText();
      signature = signature * 31 + (text != null ? text.toString().hashCode() : 0);
      signature = signature * 31 + textView.getCurrentTextColor();
      signature = signature * 31 + Float.floatToIntBits(textView.getTextSize());
      signature = signature * 31 + textView.getGravity();
      signature = signature * 31 + textView.getBaseline();
      signature = signature * 31 + (textView.getTypeface() != null ? System.identityHashCode(textView.getTypeface()) : 0);
    }
    if (view instanceof ImageView) {
      Drawable drawable = ((ImageView) view).getDrawable();
      signature = signature * 31 + drawableLayoutSignature(drawable);
    }
    return signature;
  }

  /**
   * The drawable's identity, level, state set and bounds. A level change alone, such as the
   * battery fill, changes the value.
   */
  private static int drawableLayoutSignature(Drawable drawable) {
    if (drawable == null) return 0;
    int signature = 17;
    signature = signature * 31 + System.identityHashCode(drawable);
    signature = signature * 31 + drawable.getLevel();
    signature = signature * 31 + Arrays.hashCode(drawable.getState());
    Rect bounds = drawable.getBounds();
    signature = signature * 31 + bounds.left;
    signature = signature * 31 + bounds.top;
    signature = signature * 31 + bounds.right;
    signature = signature * 31 + bounds.bottom;
    return signature;
  }

  /**
   * Buckets the current time by second or by minute, so the signature changes on each visible
   * tick. It returns 0 when nothing on the clock changes within a minute. A custom format
   * containing the letter s anywhere selects one-second buckets. Example: 125,400 ms with 60,000
   * ms buckets gives bucket 2.
   */
  private int clockTimeSignature(SbtSettings settings) {
    if (settings == null || !settings.clockEnabledUnlocked) return 0;
    if (!settings.clockShowSeconds
        && !settings.clockShowDatePrefix
        && !settings.clockCustomFormatEnabled) {
      return 0;
    }
    long interval = settings.clockShowSeconds
        || (settings.clockCustomFormatEnabled
            && settings.clockCustomFormat != null
            && settings.clockCustomFormat.contains("s"))
        ? 1_000L
        : 60_000L;
    return Long.hashCode(System.currentTimeMillis() / interval);
  }

  /**
   * Hashes every setting that feeds layout. Arrays go through Arrays.hashCode because Objects.hash
   * would use array identity, so equal contents in a new array would otherwise change the value.
   */
  private int layoutSettingsSignature(SbtSettings settings) {
    if (settings == null) return 0;
    return Objects.hash(
        settings.clockEnabled,
        settings.clockEnabledUnlocked,
        settings.clockPosition,
        settings.clockHorizontalOffsetPx,
        settings.clockMiddleCutoutSide,
        settings.clockMiddleAutoNearestSide,
        settings.clockMiddleCutoutGapPx,
        settings.clockVerticalOffsetPx,
        settings.clockTextSizeSteps,
        settings.clockLockTextSizeSteps,
        settings.clockLockPosition,
        settings.clockLockMiddleAutoNearestSide,
        settings.clockLockMiddleSide,
        settings.clockLockVerticalOffsetPx,
        settings.clockShowSeconds,
        settings.clockShowDatePrefix,
        settings.clockCustomFormatEnabled,
        settings.clockCustomFormat,
        settings.clockIgnoreUnderDisplayCameras,
        settings.clockCameraTypeOverrides,
        settings.layoutPaddingCutoutPx,
        settings.layoutPaddingLeftPx,
        settings.layoutPaddingRightPx,
        settings.layoutItemPaddingPx,
        settings.layoutPaddingLeftAddStock,
        settings.layoutPaddingRightAddStock,
        settings.layoutIgnoreUnderDisplayCameras,
        settings.layoutItemOrder,
        settings.clockEnabledLockscreen,
        settings.layoutCarrierPosition,
        settings.layoutCarrierEnabledLockscreen,
        settings.layoutCarrierMiddleSide,
        settings.layoutCarrierVerticalOffsetPx,
        settings.layoutChipPosition,
        settings.layoutChipEnabledUnlocked,
        settings.layoutChipMiddleSide,
        settings.layoutChipVerticalOffsetPx,
        settings.layoutChipHeightSteps,
        settings.layoutNotifPosition,
        settings.layoutNotifSortOrder,
        settings.layoutNotifEnabledUnlocked,
        settings.layoutNotifUnlockedCount,
        Arrays.hashCode(settings.layoutNotifPositions),
        Arrays.hashCode(settings.layoutNotifMiddleSides),
        Arrays.hashCode(settings.layoutNotifVerticalOffsetsPx),
        settings.layoutNotifEnabledLockscreen,
        settings.layoutNotifLockCount,
        Arrays.hashCode(settings.layoutNotifLockPositions),
        Arrays.hashCode(settings.layoutNotifLockMiddleSides),
        Arrays.hashCode(settings.layoutNotifLockVerticalOffsetsPx),
        settings.layoutNotifEnabledAod,
        settings.layoutNotifAodCount,
        Arrays.hashCode(settings.layoutNotifAodPositions),
        Arrays.hashCode(settings.layoutNotifAodMiddleSides),
        Arrays.hashCode(settings.layoutNotifAodVerticalOffsetsPx),
        settings.layoutNotifMiddleSide,
        settings.layoutNotifVerticalOffsetPx,
        settings.layoutStatusPosition,
        settings.layoutStatusEnabledUnlocked,
        settings.layoutStatusUnlockedCount,
        Arrays.hashCode(settings.layoutStatusPositions),
        Arrays.hashCode(settings.layoutStatusMiddleSides),
        Arrays.hashCode(settings.layoutStatusVerticalOffsetsPx),
        settings.layoutStatusEnabledLockscreen,
        settings.layoutStatusLockCount,
        Arrays.hashCode(settings.layoutStatusLockPositions),
        Arrays.hashCode(settings.layoutStatusLockMiddleSides),
        Arrays.hashCode(settings.layoutStatusLockVerticalOffsetsPx),
        settings.layoutStatusEnabledAod,
        settings.layoutStatusAodCount,
        Arrays.hashCode(settings.layoutStatusAodPositions),
        Arrays.hashCode(settings.layoutStatusAodMiddleSides),
        Arrays.hashCode(settings.layoutStatusAodVerticalOffsetsPx),
        settings.layoutStatusMiddleSide,
        settings.layoutStatusVerticalOffsetPx,
        settings.systemIconBlockedModes,
        settings.systemIconDualSimSignalMode,
        settings.appIconBlockedModes,
        settings.appIconExceptionRules,
        settings.statusChipsHideAll,
        settings.statusChipsHideMediaUnlocked,
        settings.statusChipsHideNavUnlocked,
        settings.statusChipsHideCallUnlocked,
        settings.statusChipsHideBattery
    );
  }
}
