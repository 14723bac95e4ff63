package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Pairing codes as the home gateway shows them and the away phone reads them back from an image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingCodecTest {

    @Test
    public void renderedCodeReadsBackFromTheImage() {
        for (String code : new String[] {"042917", "K7M9QX"}) {
            Bitmap card = PairingCodec.renderCode(code, 270);
            assertEquals(code, PairingCodec.decodeBitmap(card));
        }
    }

    @Test
    public void gridIsReadWhenTheHiddenHeaderIsLost() {
        // Scaling blurs the exact 254-grey header pixels, so the modules themselves are decoded.
        Bitmap card = PairingCodec.renderCode("K7M9QX", 270);
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(Bitmap.createScaledBitmap(card, 324, 324, true), 38, 38, null);
        assertNull(PairingCodec.readHeaderCode(photo));
        assertEquals("K7M9QX", PairingCodec.decodeBitmap(photo));
    }

    @Test
    public void typedCodesAreCleanedAndChecked() {
        assertEquals("042917", PairingCodec.cleanCode("remote:// O42-917 "));
        assertTrue(PairingCodec.isValidInput("k7m - 9qx"));
        assertFalse(PairingCodec.isValidInput("12345A"));
        assertFalse(PairingCodec.isValidInput("04291?"));
        assertEquals("ABC - DEF", PairingCodec.formatCodeGroups("abc-def"));
        assertEquals("000123", PairingCodec.normalizeCode("123"));
    }

    @Test
    public void corruptedHeaderIsRejected() {
        Bitmap card = PairingCodec.renderCode("042917", 270);
        // Flip one data bit of the header row: the check bits no longer match.
        int x = 20;
        int shade = Color.red(card.getPixel(x, 0)) == 254 ? 255 : 254;
        card.setPixel(x, 0, Color.rgb(shade, shade, shade));
        assertNull(PairingCodec.readHeaderCode(card));
    }
}
