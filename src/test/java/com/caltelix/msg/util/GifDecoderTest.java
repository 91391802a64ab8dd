package com.caltelix.msg.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.caltelix.msg.AppTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GifDecoderTest {
    /**
     * 2x2, two frames: the first all red from the global colours (delay 20 ms), the second a
     * blue top-left pixel over it with index 0 transparent (delay 0).
     */
    private static final byte[] GIF = new byte[] {
            'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
            0x21, (byte) 0xf9, 4, 0, 2, 0, 0, 0,
            // 4 pixels of index 0: codes clear, 0, 6 (= 0 0), 0 in 3 bits, end in 4 bits
            0x2c, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, (byte) 0x84, 0x51, 0,
            0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0,
            // 1x1 at (0,0), index 1
            0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0,
            0x3b
    };

    /** Frames are composed over each other and loop, each with its own delay. */
    @Test
    public void framesComposeAndLoopWithTheirDelays() throws Exception {
        GifDecoder gif = new GifDecoder();
        gif.read(new ByteArrayInputStream(GIF));
        assertEquals(2, gif.getFrameCount());

        android.graphics.Bitmap first = gif.nextBitmap();
        // nextDelay gives the delay of the frame that nextBitmap just returned.
        assertEquals(20, gif.nextDelay());
        assertEquals(Color.RED, first.getPixel(1, 1));
        android.graphics.Bitmap second = gif.nextBitmap();
        assertEquals(0, gif.nextDelay());
        assertEquals(Color.BLUE, second.getPixel(0, 0));
        // The second frame covers only (0,0), so (1,1) keeps the red of the first frame.
        assertEquals(Color.RED, second.getPixel(1, 1));
        // After the last frame, nextBitmap loops back to the first one.
        assertEquals(first, gif.nextBitmap());
    }

    @Test(expected = IOException.class)
    public void dataThatIsNoGifIsRefused() throws Exception {
        // A stream that does not start with a GIF header must throw IOException.
        new GifDecoder().read(new ByteArrayInputStream("not a gif".getBytes()));
    }
}
