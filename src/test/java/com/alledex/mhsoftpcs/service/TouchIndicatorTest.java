/*
 * Checks TouchIndicator's life cycle against Robolectric's shadow window manager. show attaches
 * one hidden application-overlay view. showAt centres that view on a touch point and makes it
 * visible. advanceFrame steps the animation and hides the view after five frames, and hide removes
 * the view from the window manager.
 */
package com.alledex.mhsoftpcs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TouchIndicatorTest {

    @Test
    public void playsFiveFramesThenHidesAndHideRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        TouchIndicator indicator = new TouchIndicator();

        indicator.show(context, windowManager, new Point(1080, 1920));
        // The overlay stays attached while hidden, so every later check reads this same View
        // object.
        View view = windows.getViews().get(0);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) view.getLayoutParams()).type);

        // The test expects false when no animation is running; the second call below, made
        // mid-animation, expects true.
        assertFalse(indicator.showAt(windowManager, new Point(500, 600)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(162, params.width);
        // x and y are the top-left corner, half the 162-pixel width back from the touch: 500 - 81
        // = 419, and 600 - 81 = 519.
        assertEquals(500 - 81, params.x);
        assertEquals(600 - 81, params.y);
        assertEquals(View.VISIBLE, view.getVisibility());

        // showAt draws frame 0, so four advances reach the fifth frame and each still reports more
        // to play.
        for (int frame = 1; frame < 5; frame++) {
            assertTrue(indicator.advanceFrame(windowManager));
        }
        // A touch during playback restarts the count, so again four advances succeed and only the
        // fifth ends playback.
        assertTrue(indicator.showAt(windowManager, new Point(10, 10)));
        for (int frame = 1; frame < 5; frame++) {
            assertTrue(indicator.advanceFrame(windowManager));
        }
        // Ending playback only hides the view, and further advances keep returning false.
        assertFalse(indicator.advanceFrame(windowManager));
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertFalse(indicator.advanceFrame(windowManager));

        // Unlike the end of playback, hide detaches the view altogether, and advancing afterwards
        // returns false rather than throwing.
        indicator.hide(windowManager);
        assertTrue(windows.getViews().isEmpty());
        assertFalse(indicator.advanceFrame(windowManager));
    }
}
