package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import se.alvolix.statusbartweak.R;

/**
 * Reuses the position cards of fragment_layout outside that screen. A card is a MaterialCardView
 * holding a vertical LinearLayout with the title TextView first and the content LinearLayout
 * second; the content's children are the card's sections.
 */
final class LayoutXmlCardSupport {
    private LayoutXmlCardSupport() {
    }

    /**
     * Inflates fragment_layout and detaches the card with the given id. The parent only supplies
     * layout parameters. Several copies of a card share view ids, so the card keeps no saved view
     * state.
     */
    static View inflateCard(Context context, @Nullable ViewGroup parent, int cardId) {
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_layout, parent, false);
        View card = root.findViewById(cardId);
        ((ViewGroup) card.getParent()).removeView(card);
        card.setSaveFromParentEnabled(false);
        return card;
    }

    static void setCardTitle(View card, int textRes) {
        TextView title = cardTitle(card);
        if (title != null) {
            title.setText(textRes);
        }
    }

    /**
     * Numbers the title (1-based) when the card is one of several. A null card is skipped.
     */
    static void setIndexedCardTitle(Context context, @Nullable View card, int textRes, int index, int count) {
        TextView title = cardTitle(card);
        if (title == null) {
            return;
        }
        String text = context.getString(textRes);
        title.setText(count > 1 ? text + " " + (index + 1) : text);
    }

    /**
     * Removes the section holding the mode checkbox and returns the content column it was in, or
     * null when the card has no such checkbox.
     */
    @Nullable
    static LinearLayout removeModeContainerForCheckbox(View card, int checkboxId) {
        View section = directSectionChild(card != null ? card.findViewById(checkboxId) : null);
        if (section == null) {
            return null;
        }
        LinearLayout content = (LinearLayout) section.getParent();
        content.removeView(section);
        return content;
    }

    /**
     * The ancestor of the view (or the view itself) that is a direct child of a card's content.
     */
    @Nullable
    static View directSectionChild(@Nullable View descendant) {
        View current = descendant;
        while (current != null) {
            ViewParent parent = current.getParent();
            if (isCardContent(parent)) {
                return current;
            }
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private static boolean isCardContent(ViewParent view) {
        if (!(view instanceof LinearLayout) || !(view.getParent() instanceof ViewGroup)) {
            return false;
        }
        ViewGroup column = (ViewGroup) view.getParent();
        return column.getParent() instanceof MaterialCardView && column.indexOfChild((View) view) == 1;
    }

    @Nullable
    private static TextView cardTitle(@Nullable View card) {
        if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof ViewGroup) {
            View first = ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(0);
            if (first instanceof TextView) {
                return (TextView) first;
            }
        }
        return null;
    }
}
