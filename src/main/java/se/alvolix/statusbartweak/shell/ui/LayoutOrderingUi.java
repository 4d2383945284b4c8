/*
 * Builds a settings card where the user drags five status bar layout items into order and picks
 * one of three notification icon sort modes, storing both in SharedPreferences. createCard
 * assembles the views, and bindOrderingList turns the stored comma-separated order into rows. It
 * attaches an ItemTouchHelper whose drags start only from each row's handle. Each row move
 * rewrites "layout_item_order" and each radio change rewrites "layout_notif_sort_order", each
 * followed by SbtSettings.ensureReadable. orderedKeys runs the same normalization as the list, so
 * both see all five keys once each.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class LayoutOrderingUi {
    /**
     * Only static members; the private constructor prevents instances.
     */
    private LayoutOrderingUi() {}

    /**
     * Stacks the hint, the reorderable list, a bold sort label and the radio row, separated by 12,
     * 16 and 8 dp top margins, inside an outlined card with a section title.
     */
    static View createCard(Context context, SharedPreferences sp) {
        LinearLayout content = ViewTreeSupport.verticalLayout(context);
        content.addView(bodyText(context, R.string.layout_ordering_hint));

        RecyclerView list = new RecyclerView(context);
        // The list does not take part in nested scrolling with an enclosing scroll parent.
        list.setNestedScrollingEnabled(false);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = ViewTreeSupport.dp(context, 12);
        content.addView(list, listParams);
        bindOrderingList(context, sp, list);

        TextView notificationSortLabel = bodyText(context, R.string.layout_sort_icons_title);
        notificationSortLabel.setTypeface(notificationSortLabel.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams notificationSortLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        notificationSortLabelParams.topMargin = ViewTreeSupport.dp(context, 16);
        content.addView(notificationSortLabel, notificationSortLabelParams);

        RadioGroup sortGroup = new RadioGroup(context);
        sortGroup.setOrientation(LinearLayout.HORIZONTAL);
        addSortButton(context, sortGroup, R.string.layout_sort_icons_stock, "stock");
        addSortButton(context, sortGroup, R.string.layout_sort_icons_reversed, "reversed");
        addSortButton(context, sortGroup, R.string.layout_sort_icons_automatic, "automatic");
        ViewTreeSupport.balanceHorizontalRadioGroup(context, sortGroup);
        // A stored tag that matches no button selects the last button added, which is "automatic".
        sortGroup.check(idForTag(sortGroup, sp.getString("layout_notif_sort_order", "automatic")));
        // The listener is registered after the initial check, so setting up the saved selection
        // does not write the preference back.
        sortGroup.setOnCheckedChangeListener((group, checkedId) -> {
            sp.edit().putString("layout_notif_sort_order", tagForId(group, checkedId)).apply();
            SbtSettings.ensureReadable(context);
        });
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sortParams.topMargin = ViewTreeSupport.dp(context, 8);
        content.addView(sortGroup, sortParams);

        return ViewTreeSupport.outlinedCard(
                context,
                ViewTreeSupport.sectionTitleText(context, R.string.layout_ordering_title, true),
                content);
    }

    /**
     * A null SharedPreferences uses the default order. The result always holds all five keys once
     * each.
     */
    static ArrayList<String> orderedKeys(SharedPreferences sp) {
        String encoded = sp != null ? sp.getString("layout_item_order", "carrier,clock,chip,status,notifications")
                : "carrier,clock,chip,status,notifications";
        return orderedKeysFromEncoded(encoded);
    }

    private static void bindOrderingList(Context context, SharedPreferences sp, RecyclerView list) {
        ArrayList<OrderingItem> items = parseOrderingItems(context,
                sp.getString("layout_item_order", "carrier,clock,chip,status,notifications"));
        list.setLayoutManager(new LinearLayoutManager(context));
        OrderingAdapter adapter = new OrderingAdapter(items, encoded -> {
            sp.edit().putString("layout_item_order", encoded).apply();
            SbtSettings.ensureReadable(context);
        });
        list.setAdapter(adapter);

        // A single-slot array gives the drag-starter lambda access to the helper once it is stored
        // below; the null check skips drags requested before then.
        final ItemTouchHelper[] helper = new ItemTouchHelper[1];
        // Rows drag only up and down, and the swipe flags are 0, so rows cannot be swiped away.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is off; drags begin only when the handle is touched.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                                  RecyclerView.ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // A holder that is being removed or rebound can report NO_POSITION; the move is
                // refused so the adapter list is never indexed with -1.
                if (fromPosition == RecyclerView.NO_POSITION
                        || toPosition == RecyclerView.NO_POSITION) {
                    return false;
                }
                adapter.moveItem(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Unused.
            }
        });
        helper[0] = touchHelper;
        touchHelper.attachToRecyclerView(list);
        adapter.setDragStarter(holder -> {
            ItemTouchHelper activeHelper = helper[0];
            if (activeHelper != null) {
                activeHelper.startDrag(holder);
            }
        });
    }

    private static ArrayList<OrderingItem> parseOrderingItems(Context context, String encoded) {
        ArrayList<OrderingItem> items = new ArrayList<>();
        // The keys are already normalized, so each one gets its label and the list shows all five
        // items.
        List<String> keys = orderedKeysFromEncoded(encoded);
        for (String key : keys) {
            addOrderingItemIfValid(context, items, key);
        }
        return items;
    }

    private static ArrayList<String> orderedKeysFromEncoded(String encoded) {
        // This exact three-key value, like null or empty, becomes the full default. Padded
        // instead, it would yield carrier,clock,notifications,status,chip.
        if (encoded == null || encoded.isEmpty() || "clock,notifications,status".equals(encoded)) {
            encoded = "carrier,clock,chip,status,notifications";
        }
        ArrayList<String> keys = new ArrayList<>();
        String[] rawKeys = encoded.split(",");
        for (String rawKey : rawKeys) {
            // Trimming lets " clock" match; unknown keys and repeats are dropped.
            addKeyIfValid(keys, rawKey != null ? rawKey.trim() : "");
        }
        // A missing carrier goes to the front, while any other missing key is appended at the end.
        // For example, "status,clock" becomes carrier,status,clock,chip,notifications.
        if (!keys.contains("carrier")) {
            keys.add(0, "carrier");
        }
        addKeyIfValid(keys, "clock");
        addKeyIfValid(keys, "chip");
        addKeyIfValid(keys, "status");
        addKeyIfValid(keys, "notifications");
        return keys;
    }

    /**
     * Accepts only the five known keys and skips any already present, which keeps the list free of
     * duplicates.
     */
    private static void addKeyIfValid(ArrayList<String> keys, String key) {
        if (("carrier".equals(key) || "clock".equals(key) || "chip".equals(key)
                || "status".equals(key) || "notifications".equals(key))
                && !keys.contains(key)) {
            keys.add(key);
        }
    }

    private static void addOrderingItemIfValid(Context context, ArrayList<OrderingItem> items, String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        // Skips a key that already has a row, so a repeated key never yields two rows.
        for (OrderingItem item : items) {
            if (item.key().equals(key)) {
                return;
            }
        }
        int labelResId;
        if ("carrier".equals(key)) {
            labelResId = R.string.layout_ordering_carrier;
        } else if ("clock".equals(key)) {
            labelResId = R.string.layout_ordering_clock;
        } else if ("chip".equals(key)) {
            labelResId = R.string.layout_ordering_chip;
        } else if ("notifications".equals(key)) {
            labelResId = R.string.layout_ordering_notif_icons;
        } else if ("status".equals(key)) {
            labelResId = R.string.layout_ordering_status_icons;
        } else {
            // Keys without a label are dropped instead of showing a blank row.
            return;
        }
        items.add(new OrderingItem(key, context.getString(labelResId)));
    }

    private static void addSortButton(Context context, RadioGroup group, int textResId, String tag) {
        RadioButton button = new RadioButton(context);
        // A generated id lets RadioGroup track the checked button, and idForTag and tagForId map
        // between that id and the stored tag.
        button.setId(View.generateViewId());
        button.setTag(tag);
        button.setText(textResId);
        button.setSingleLine(true);
        button.setMaxLines(1);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        group.addView(button, params);
    }

    /**
     * A null tag is treated as "automatic". With no match the last button's id is returned, and an
     * empty group gives -1, which RadioGroup.check treats as clearing the selection.
     */
    private static int idForTag(RadioGroup group, String tag) {
        if (tag == null) {
            tag = "automatic";
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child.getId();
            }
        }
        return group.getChildCount() > 0
                ? group.getChildAt(group.getChildCount() - 1).getId()
                : -1;
    }

    /**
     * Returns "automatic" when no view has the id (for example -1 after a cleared selection) or
     * its tag is not a String.
     */
    private static String tagForId(RadioGroup group, int checkedId) {
        View checked = group.findViewById(checkedId);
        Object tag = checked != null ? checked.getTag() : null;
        if (tag instanceof String) {
            return (String) tag;
        }
        return "automatic";
    }

    private static TextView bodyText(Context context, int textResId) {
        TextView view = new TextView(context);
        view.setText(textResId);
        view.setTextAppearance(com.google.android.material.R.style.TextAppearance_MaterialComponents_Body2);
        view.setPadding(0, ViewTreeSupport.dp(context, 8), 0, 0);
        return view;
    }

    private record OrderingItem(String key, String label) {}

    private static final class OrderingAdapter
            extends RecyclerView.Adapter<OrderingViewHolder> {
        interface DragStarter {
            void startDrag(OrderingViewHolder holder);
        }

        interface OrderChangedListener {
            void onOrderChanged(String encodedOrder);
        }

        /**
         * The adapter reorders this same list in place, so the rows and the encoded order always
         * come from one sequence.
         */
        private final List<OrderingItem> items;
        private final OrderChangedListener orderChangedListener;
        /**
         * Null until setDragStarter is called; handle touches before then do nothing.
         */
        private DragStarter dragStarter;

        OrderingAdapter(List<OrderingItem> items, OrderChangedListener orderChangedListener) {
            this.items = items;
            this.orderChangedListener = orderChangedListener;
        }

        void setDragStarter(DragStarter dragStarter) {
            this.dragStarter = dragStarter;
        }

        /**
         * Out-of-range or equal positions are ignored. For example, with
         * carrier,clock,chip,status,notifications, moveItem(0, 2) removes carrier and inserts it
         * at index 2, giving clock,chip,carrier,status,notifications.
         */
        void moveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition || fromPosition < 0 || toPosition < 0
                    || fromPosition >= items.size() || toPosition >= items.size()) {
                return;
            }
            // This is a remove/insert rather than a swap, so the stored order matches
            // notifyItemMoved even when a single step jumps over several rows.
            items.add(toPosition, items.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            // The order is saved on each step of a drag, not only when the row is dropped.
            orderChangedListener.onOrderChanged(encodeOrder());
        }

        /**
         * Joins the keys with commas and no spaces; an empty list gives "", which
         * orderedKeysFromEncoded replaces with the default order.
         */
        private String encodeOrder() {
            StringBuilder encoded = new StringBuilder();
            for (OrderingItem item : items) {
                if (encoded.length() > 0) {
                    encoded.append(',');
                }
                encoded.append(item.key);
            }
            return encoded.toString();
        }

        @Override
        public OrderingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_layout_ordering, parent, false);
            return new OrderingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrderingViewHolder holder, int position) {
            OrderingItem item = items.get(position);
            holder.label.setText(item.label());
            // The listener is reset on every bind, so a recycled holder drags its current row.
            // ACTION_DOWN starts the drag and consumes the event; other events are passed on.
            holder.handle.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        && dragStarter != null) {
                    dragStarter.startDrag(holder);
                    return true;
                }
                return false;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the label and handle views once per inflated row, so binds only set text and the
     * touch listener.
     */
    private static final class OrderingViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView handle;

        OrderingViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.layout_ordering_item_label);
            handle = itemView.findViewById(R.id.layout_ordering_item_handle);
        }
    }
}
