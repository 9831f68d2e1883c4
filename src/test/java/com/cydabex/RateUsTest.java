/*
 * Checks the rate-us dialog through its views: setAppKey reaches MiGlobalGameSdk, and showDialog
 * shows a dialog that cannot be cancelled, with a title, a message and a Close button. The
 * RatingBar drives getRatingStarValue, which starts at 5; a second showDialog hides the first
 * dialog; and an activity result with FEEDBACK_USER_REQUEST_CODE makes the plugin read the content
 * and email extras.
 */
package com.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralnovio.plugins.miui.UnityRateUSPlugin;
import com.xiaomi.ggsdk.MiGlobalGameSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

// The rate-us dialog, as the Unity scripts call it.
@RunWith(RobolectricTestRunner.class)
public class RateUsTest extends HostBase {

    /**
     * Depth-first, pre-order walk that collects matching views, root included, so results come in
     * layout order, which the text assertion depends on.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static Button button(Dialog dialog, String text) {
        // Returns the first button whose text matches exactly; reaching the end throws an
        // AssertionError, which fails the test.
        for (Button button : views(dialog.findViewById(android.R.id.content), Button.class, new ArrayList<>())) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void dialogShowsRatesAndCloses() {
        LXMainActivity activity = startActivity().get();
        // Static and called before getSingleton; the assertion shows the key reaches
        // MiGlobalGameSdk.
        UnityRateUSPlugin.setAppKey("rate-key");
        UnityRateUSPlugin plugin = UnityRateUSPlugin.getSingleton();
        assertEquals("rate-key", MiGlobalGameSdk.getAppKey());

        plugin.showDialog("Rate us", "Five stars?");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        List<String> texts = new ArrayList<>();
        // Only visible TextViews are counted, and Button extends TextView, so Close shows up as
        // the third text.
        for (TextView text : views(dialog.findViewById(android.R.id.content), TextView.class, new ArrayList<>())) {
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        assertEquals(List.of("Rate us", "Five stars?", "Close"), texts);

        assertEquals(5, plugin.getRatingStarValue());
        // After the bar is set programmatically, the plugin reports the new value.
        views(dialog.findViewById(android.R.id.content), RatingBar.class, new ArrayList<>()).get(0).setRating(3);
        assertEquals(3, plugin.getRatingStarValue());

        // The one-argument overload; showing it hides the earlier dialog.
        plugin.showDialog("Rate us again");
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        button(second, "Close").performClick();
        assertFalse(second.isShowing());
        // Closing keeps the last rating of 3 instead of going back to 5.
        assertEquals(3, plugin.getRatingStarValue());

        // A feedback result handed back to the activity reaches the plugin, which reads its extras.
        List<String> read = new ArrayList<>();
        // An anonymous Intent subclass records each extra name it is asked for, so the test sees
        // which extras the plugin reads without setting any.
        Intent feedback = new Intent() {
            @Override
            public String getStringExtra(String name) {
                read.add(name);
                return super.getStringExtra(name);
            }
        };
        activity.onActivityResult(UnityRateUSPlugin.FEEDBACK_USER_REQUEST_CODE, Activity.RESULT_OK, feedback);
        // The order is checked as well: content is read before email.
        assertEquals(List.of("content", "email"), read);
    }
}
