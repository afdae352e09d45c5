/*
 * Renders ScrimInsetsFrameLayout and ScrimInsetsLinearLayout into real bitmaps and samples pixels
 * to check that a drawable given through the statusBarBackground attribute fills only the inset
 * strips around the edges. The middle of the view is left untouched, and with no attributes
 * nothing is drawn at all.
 */
package cloud.torviria.abdulrahmansudais;

import static cloud.torviria.abdulrahmansudais.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    /**
     * Color.RED is 0xffff0000, the same opaque red given as the attribute value below.
     */
    private static final int SCRIM = Color.RED;

    /**
     * Lays the view out at 100 x 200, hands it insets of 10 left, 20 top, 30 right and 40 bottom,
     * and draws it.
     */
    private static Bitmap drawWithInsets(View view) {
        view.layout(0, 0, 100, 200);
        // The call goes through the concrete type, so each layout class receives the insets
        // itself.
        if (view instanceof ScrimInsetsFrameLayout) {
            ((ScrimInsetsFrameLayout) view).fitSystemWindows(new Rect(10, 20, 30, 40));
        } else {
            ((ScrimInsetsLinearLayout) view).fitSystemWindows(new Rect(10, 20, 30, 40));
        }
        final Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * For the 100 x 200 view with insets 10, 20, 30, 40, the strips are y 0-19 at the top, y
     * 160-199 at the bottom, x 0-9 on the left and x 70-99 on the right. Each of the first four
     * samples lies in one strip, and (50, 100) lies in none.
     */
    private static void assertStrips(Bitmap bitmap, int strip) {
        assertEquals(strip, bitmap.getPixel(50, 10));
        assertEquals(strip, bitmap.getPixel(50, 180));
        assertEquals(strip, bitmap.getPixel(5, 100));
        assertEquals(strip, bitmap.getPixel(85, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
    }

    @Test
    public void bothLayoutsPaintTheirDrawableOverTheInsetStrips() {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.statusBarBackground, "#ffff0000").build();
        assertStrips(drawWithInsets(new ScrimInsetsFrameLayout(app(), attrs)), SCRIM);
        assertStrips(drawWithInsets(new ScrimInsetsLinearLayout(app(), attrs)), SCRIM);
    }

    @Test
    public void withoutADrawableNothingIsPainted() {
        // A null attribute set leaves the layouts with no drawable, so even the strips stay
        // transparent.
        assertStrips(drawWithInsets(new ScrimInsetsFrameLayout(app(), null)), Color.TRANSPARENT);
        assertStrips(drawWithInsets(new ScrimInsetsLinearLayout(app(), null)), Color.TRANSPARENT);
    }
}
