package com.tool.nightmode.util;

import android.graphics.Color;

public final class ColorUtil {

    /**
     * return the blend color
     *
     * @param color1 such as {@link Color#RED}
     * @param color2 such as {@link Color#BLACK}
     * @param ratio1 the ratio of the first color,value 0..1
     * @return the blend color
     */
    public static int blendColors(int color1, int color2, float ratio1) {
        // ratio1 outside 0..1 gives a negative ratio2, so channels can leave 0..255 before
        // Color.rgb packs them.
        float ratio2 = 1 - ratio1;
        // The cast truncates, so 0.5 blending 255 with 0 gives 127, not 128.
        int r = (int) (Color.red(color1) * ratio1 + Color.red(color2) * ratio2);
        int g = (int) (Color.green(color1) * ratio1 + Color.green(color2) * ratio2);
        int b = (int) (Color.blue(color1) * ratio1 + Color.blue(color2) * ratio2);
        return Color.rgb(r, g, b);
    }

}
