/*
 * Robolectric tests for MaskService, which keeps a full-screen overlay window whose alpha and
 * background color dim and tint the screen. They find the service's windows through the shadow
 * WindowManager, check the overlay's type, size and pass-through flags, then send light and yellow
 * values as start commands and follow the overlay's alpha and color. A second test opens the
 * service's slider popup and checks that its sliders apply their values and persist them.
 */
package com.tool.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.tool.nightmode.model.LightModel;

import io.paperdb.Paper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MaskServiceTest {

    /**
     * The tests read this list in the order the windows were added: index 0 is the overlay and
     * index 1 is the popup.
     */
    private static List<View> windowViews() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static int color(View view) {
        // The cast expects the overlay background to be a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static Intent values(float light, float yellow) {
        // The extras use the same keys that MainActivity's service starts are checked for.
        return new Intent().putExtra(Global.LIGHT_VALUE, light).putExtra(Global.YELLOW_VALUE, yellow);
    }

    @Test
    public void overlayDimsAndTintsTheScreenUntilDestroyed() {
        ServiceController<MaskService> controller = Robolectric.buildService(MaskService.class).create();
        List<View> views = windowViews();
        assertEquals(1, views.size());
        View overlay = views.get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        // The mask checks only these two bits, which let touches and focus pass to the windows
        // beneath.
        int passThrough = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        assertEquals(passThrough, params.flags & passThrough);

        // Light 50 gives alpha 0.5, and yellow 0 leaves the color plain black.
        controller.withIntent(values(50, 0)).startCommand(0, 1);
        assertEquals(0.5f, overlay.getAlpha(), 0.001);
        assertEquals(Color.BLACK, color(overlay));

        // Light 30 with yellow 60 gives alpha 0.3 and the warm color rgb(34, 24, 0).
        controller.withIntent(values(30, 60)).startCommand(0, 2);
        assertEquals(0.3f, overlay.getAlpha(), 0.001);
        assertEquals(Color.rgb(34, 24, 0), color(overlay));

        // A null intent must leave the alpha and color set by the last command.
        controller.get().onStartCommand(null, 0, 3);
        assertEquals(0.3f, overlay.getAlpha(), 0.001);
        assertEquals(Color.rgb(34, 24, 0), color(overlay));

        controller.destroy();
        // Destroying the service removes the overlay window.
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void popupSlidersStoreAndApplyTheirValues() {
        MaskService service = Robolectric.buildService(MaskService.class).create().get();
        View overlay = windowViews().get(0);

        service.showSetSeekbarView();
        // The test asks the overlay for a new layout and runs the main looper's pending tasks
        // before looking for the popup window.
        overlay.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        List<View> views = windowViews();
        assertEquals(2, views.size());
        SeekBar light = views.get(1).findViewById(R.id.seek_bar);
        SeekBar yellow = views.get(1).findViewById(R.id.seek_yellow_bar);
        assertEquals(80, light.getMax());

        // Progress 30 on the 0..80 popup slider is light 80 − 30 = 50, so the alpha is 0.5, and
        // with yellow still 0 the color stays black.
        light.setProgress(30);
        assertEquals(0.5f, overlay.getAlpha(), 0.001);
        assertEquals(Color.BLACK, color(overlay));
        yellow.setProgress(70);

        LightModel stored = Paper.book().read(Global.LYVALUE_PATER);
        // Both popup sliders write to the same store the activity uses, inverted light 50 and
        // yellow 70 as set.
        assertEquals(50, stored.lightValue, 0.001);
        assertEquals(70, stored.yellowValue, 0.001);
    }
}
