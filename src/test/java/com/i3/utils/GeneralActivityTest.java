/*
 * Exercises GeneralActivity's in-window overlays under Robolectric: alert dialogs in their
 * listener and resource forms, timed and tap-to-close toasts, and the progress overlay, plus
 * delayed runnables and immersive mode. Each check finds views by ID. text returns null once an
 * overlay's views have left the hierarchy, and that is how dismissal is asserted. idleFor moves
 * the main looper's clock forward, so timers and animation frames run without real waiting. clicks
 * records listener calls in order, so one list checks both which listeners ran and in what
 * sequence.
 */
package com.i3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.i3.imoconnect2.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GeneralActivityTest {
    ActivityController<GeneralActivity> controller;
    GeneralActivity activity;
    final List<String> clicks = new ArrayList<>();

    @Before
    public void open() {
        // setup takes the activity through create, start and resume, so the overlays have a
        // showing window.
        controller = Robolectric.buildActivity(GeneralActivity.class).setup();
        activity = controller.get();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Null when no view with this ID is attached, for example after a dialog is dismissed.
     */
    String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    View.OnClickListener click(String name) {
        return view -> clicks.add(name);
    }

    @Test
    public void alertDialogInEveryForm() {
        // With a resource message and no listeners, the title falls back to app_name and only an
        // OK button shows.
        activity.showAlertDialog(R.string.message_network_error, null, null);
        assertEquals(activity.getString(R.string.message_network_error), text(R.id.dialog_content));
        assertEquals(activity.getString(R.string.app_name), text(R.id.dialog_title));
        assertEquals("OK", text(R.id.dialog_button_accept));
        assertEquals(View.GONE, visibility(R.id.dialog_button_decline));
        activity.findViewById(R.id.dialog_button_accept).performClick();
        assertNull(text(R.id.dialog_content));

        // A decline listener brings the decline button back with the default text Cancel; the
        // listeners run in click order.
        activity.showAlertDialog("Unbind?", click("accept"), click("decline"));
        assertEquals("Cancel", text(R.id.dialog_button_decline));
        activity.findViewById(R.id.dialog_button_decline).performClick();
        activity.findViewById(R.id.dialog_button_accept).performClick();
        assertEquals(List.of("decline", "accept"), clicks);

        // The five-argument form takes message, accept text, accept listener, decline text and
        // decline listener.
        activity.showAlertDialog(R.string.message_stage_gaming, R.string.button_save, null, R.string.button_close, click("close"));
        assertEquals(activity.getString(R.string.message_stage_gaming), text(R.id.dialog_content));
        assertEquals("Save", text(R.id.dialog_button_accept));
        assertEquals("Close", text(R.id.dialog_button_decline));
        // Decline text alone is not enough: with a null decline listener the button stays gone.
        activity.showAlertDialog("Saved", R.string.button_ok, null, R.string.button_cancel, null);
        assertEquals(View.GONE, visibility(R.id.dialog_button_decline));
        // Null texts fall back to OK and Cancel once a decline listener is given.
        activity.showAlertDialog("Plain", null, null, null, click("decline"));
        assertEquals("OK", text(R.id.dialog_button_accept));
        assertEquals("Cancel", text(R.id.dialog_button_decline));

        // Pausing takes down the open dialog. While paused the three-argument forms show nothing,
        // yet the five-argument form still shows.
        controller.pause();
        assertNull(text(R.id.dialog_content));
        activity.showAlertDialog("While paused", click("a"), click("d"));
        activity.showAlertDialog(R.string.button_ok, click("a"), click("d"));
        assertNull(text(R.id.dialog_content));
        activity.showAlertDialog("Shown anyway", null, null, null, null);
        assertEquals("Shown anyway", text(R.id.dialog_content));
    }

    @Test
    public void toastIsTimedOrStaysUntilTapped() {
        // A positive duration removes the toast once that many milliseconds pass on the looper.
        activity.showToast("Saved", 2000);
        assertEquals("Saved", text(R.id.dialog_content));
        idleFor(2000);
        assertNull(text(R.id.dialog_content));

        // A duration of 0 keeps it past 5000 ms, until its parent overlay is tapped.
        activity.showToast(R.string.button_ok, 0);
        idleFor(5000);
        View overlay = (View) activity.findViewById(R.id.dialog_content).getParent();
        overlay.performClick();
        assertNull(text(R.id.dialog_content));
    }

    @Test
    public void progressOverlayAnimatesShowsProgressAndCancels() {
        // The message-only form shows the animated image and hides both the bar and the button
        // row.
        activity.showProgressDialog(R.string.message_waiting_response);
        assertEquals(activity.getString(R.string.message_waiting_response), text(R.id.dialog_body));
        assertEquals(View.VISIBLE, visibility(R.id.progressImage));
        assertEquals(View.GONE, visibility(R.id.progressBar));
        assertEquals(View.GONE, visibility(R.id.dialog_buttons));
        ImageView frames = activity.findViewById(R.id.progressImage);
        // Two samples 100 ms apart must differ, which shows the image is stepping through frames.
        idleFor(10);
        Drawable frame = frames.getDrawable();
        idleFor(100);
        assertNotSame(frame, frames.getDrawable());

        // A percent argument swaps the animation for the horizontal bar, set to that value.
        activity.showProgressDialog(R.string.message_waiting_response, 40);
        assertEquals(View.GONE, visibility(R.id.progressImage));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBarHorizontal)).getProgress());

        // A cancel listener makes the button row visible, and decline calls it; the String form
        // labels that button with its text.
        activity.showProgressDialog("Copying", -1, (dialog, which) -> clicks.add("cancel"));
        assertEquals(View.VISIBLE, visibility(R.id.dialog_buttons));
        activity.findViewById(R.id.dialog_button_decline).performClick();
        activity.showProgressDialog("Sending", "Stop", (dialog, which) -> clicks.add("stop"));
        activity.findViewById(R.id.dialog_button_decline).performClick();
        assertEquals(List.of("cancel", "stop"), clicks);

        // The body sits two levels below the full-page overlay view.
        View overlay = (View) activity.findViewById(R.id.dialog_body).getParent().getParent();
        // With no outside-cancel listener set, a tap on the overlay leaves it showing.
        overlay.performClick();
        assertEquals("Sending", text(R.id.dialog_body));
        activity.setOnProgressCancel(dialog -> clicks.add("outside"));
        // Once setOnProgressCancel is set, the tap dismisses the overlay and calls the listener,
        // which is the third entry in clicks.
        overlay.performClick();
        assertNull(text(R.id.dialog_body));
        assertEquals("outside", clicks.get(2));

        // shown again after it slid away: in place
        activity.showProgressDialog(R.string.message_waiting_response);
        idleFor(10);
        ((FullPageProgressDialog) overlay).finish(false);
        // After finish and 1000 ms on the looper, the overlay's views are gone.
        idleFor(1000);
        assertNull(text(R.id.dialog_body));
        activity.showProgressDialog(R.string.message_waiting_response);
        // The same overlay object is reused, and its translationY is 0 again rather than left
        // where it ended.
        assertSame(overlay, activity.findViewById(R.id.dialog_body).getParent().getParent());
        assertEquals(0, overlay.getTranslationY(), 0);
    }

    @Test
    public void delayedRunnablesAreCancelledOnPauseOrRemoval() {
        // Each postDelayed entry is kept in runnableList until it runs or is cancelled.
        activity.postDelayed(() -> clicks.add("removed"), 100);
        // Removing it by its list entry cancels it before its 100 ms pass.
        activity.removeRunnable(activity.runnableList.get(0));
        activity.postDelayed(() -> clicks.add("paused"), 100);
        // Pausing cancels the other one and empties runnableList; otherwise the 200 ms idle would
        // have run both.
        controller.pause();
        idleFor(200);
        assertTrue(clicks.isEmpty());
        assertTrue(activity.runnableList.isEmpty());
    }

    @Test
    public void hideSystemBarGoesImmersive() {
        activity.hideSystemBar();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masks to the three immersive flags, so other flags on the decor view don't affect the
        // check.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }
}
