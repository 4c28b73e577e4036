package com.pos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.s.r.ResultChannel;
import com.s.r.Results;
import com.stripe.cots.R;
import com.stripe.cots.aidlservice.CotsContactlessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * Amount display in each tap-zone layout, the cancelled result, and the placeholder colours.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /** Starts the screen as the service does: amount, currency and country under keys it does not know. */
    private static PaymentActivity start(String zone, String currency) {
        // 995 minor units with the currency gives "9.95 USD". The extras use the short keys "a",
        // "b" and "c".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("a", 995L).putExtra("b", currency).putExtra("c", "US");
        if (zone != null) {
            intent.putExtra(PaymentActivity.EXTRA_TAP_ZONE, zone);
        }
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /** Index of the child of the screen's column that holds the view. */
    private static int rowOf(PaymentActivity activity, int id) {
        // Relies on the layout nesting: content, then the root, then the column as the root's
        // first child. Changing that nesting breaks every row lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < column.getChildCount(); i++) {
            // findViewById searches the child's whole subtree, so a view nested deep inside a row
            // still counts for that row.
            if (column.getChildAt(i).findViewById(id) != null) {
                return i;
            }
        }
        // -1 when no row holds the view.
        return -1;
    }

    @Test
    public void showsTheAmountInEachLayoutAndCancelOrBackPublishesCanceled() throws Exception {
        // The request's code comes in lower case as well.
        PaymentActivity top = start("top", "usd");
        PaymentActivity bottom = start("bottom", "usd");
        PaymentActivity plain = start(null, "USD");
        // Lower-case and upper-case codes render the same.
        for (PaymentActivity activity : new PaymentActivity[]{top, bottom, plain}) {
            assertEquals("9.95 USD", ((TextView) activity.findViewById(R.id.amountTextView)).getText().toString());
        }
        // The tap zone "top" is not taken for a currency (TOP).
        assertEquals("995", ((TextView) start("top", null).findViewById(R.id.amountTextView)).getText().toString());
        // The tap zone with its reading circle sits above the summary on top, below it on bottom.
        assertTrue(rowOf(top, R.id.tapZoneCircle) < rowOf(top, R.id.transactionInclude));
        assertTrue(rowOf(bottom, R.id.tapZoneCircle) > rowOf(bottom, R.id.transactionInclude));
        assertNull(plain.findViewById(R.id.tapZoneCircle));
        assertNotNull(plain.findViewById(R.id.ignoredForDefault));

        // Cleared before each action, so the result read next comes from that action.
        ResultChannel.clear();
        ((Button) plain.findViewById(R.id.cancelButton)).performClick();
        assertEquals(CotsContactlessResult.ContactlessOutcome.CANCELED, ((CotsContactlessResult) Results.await()).getOutcome());
        assertTrue(plain.isFinishing());

        ResultChannel.clear();
        top.onBackPressed();
        assertEquals(CotsContactlessResult.ContactlessOutcome.CANCELED, ((CotsContactlessResult) Results.await()).getOutcome());
        assertTrue(top.isFinishing());
    }

    private static int colourOf(Drawable placeholder) {
        // Every placeholder must be a GradientDrawable with a colour; any other drawable throws
        // here.
        return ((GradientDrawable) placeholder).getColor().getDefaultColor();
    }

    /** Each tap-zone view, state and card brand shows its own colour; the default layout's circle is the same. */
    @Test
    public void tapZoneStatesAndCardBrandsShowDistinctPlaceholders() {
        PaymentActivity bottom = start("bottom", "usd");
        Set<Integer> colours = new HashSet<>();
        for (int id : new int[]{R.id.tapPulse, R.id.mainRipple, R.id.tapZoneCircle, R.id.tapZoneOutline, R.id.readingCircle,
                R.id.readingOutline, R.id.spinnerBox, R.id.successBox, R.id.errorBox}) {
            // Nine views, each expected to have its own colour.
            colours.add(colourOf(bottom.findViewById(id).getBackground()));
        }
        // The card brands' row under the amount.
        ViewGroup brands = (ViewGroup) ((ViewGroup) bottom.findViewById(R.id.bottomCancel)).getChildAt(2);
        for (int i = 0; i < brands.getChildCount(); i++) {
            colours.add(colourOf(((ImageView) brands.getChildAt(i)).getDrawable()));
        }
        // Nine views plus three brands, all distinct. A shared colour or a different number of
        // brands changes the count.
        assertEquals(9 + 3, colours.size());
        // The default layout's circle reuses the tap-zone circle's colour.
        assertEquals(colourOf(bottom.findViewById(R.id.tapZoneCircle).getBackground()),
                colourOf(start(null, "usd").findViewById(R.id.ignoredForDefault).getBackground()));
    }
}
