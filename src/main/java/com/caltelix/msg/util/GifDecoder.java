/*
 * Decodes a whole GIF into fully composed ARGB bitmaps kept in memory. read buffers the stream
 * into mData. readHeader then reads the logical screen and the global palette and allocates
 * mScreen. readContents walks the blocks: a graphic control extension sets the disposal, delay and
 * transparency for the next image, and each image is LZW-decoded, painted onto mScreen, copied as
 * a frame, then disposed. All parsing moves mPos through mData; running past the end is caught
 * once in read rather than checked byte by byte. nextBitmap and nextDelay share mCurrentFrame.
 */
package com.caltelix.msg.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) into its frames: read() takes the whole stream, then nextBitmap()
 * steps through the frames in a loop and nextDelay() gives the delay in ms of the frame last
 * returned. Frames are composed on the logical screen as the frames' disposal methods say.
 */
public class GifDecoder {
    private static final String TAG = "GifDecoder";

    /**
     * Caps LZW dictionary entries at 4096, the most 12-bit codes allow, and sizes the prefix,
     * suffix and stack arrays.
     */
    private static final int MAX_STACK_SIZE = 4096;

    private byte[] mData;
    private int mPos;

    private int mWidth;
    private int mHeight;
    private int[] mGlobalColorTable;
    private int mBackgroundIndex;

    // graphic control extension of the next image
    private int mDisposal;
    private int mDelay;
    private boolean mTransparency;
    private int mTransIndex;

    /**
     * Composed screen, width times height pixels, row by row; it carries over between images, so
     * each frame is drawn over the previous one.
     */
    private int[] mScreen;
    private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> mDelays = new ArrayList<Integer>();
    private int mCurrentFrame = -1;

    public GifDecoder() {
    }

    /** Reads and decodes the GIF; a stream that is no GIF throws IOException. */
    public void read(InputStream is) throws IOException {
        // The whole stream is buffered first, so parsing works on a byte array through mPos.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        mData = out.toByteArray();
        mPos = 0;
        // Reset so the same decoder can read another GIF.
        mFrames.clear();
        mDelays.clear();
        mCurrentFrame = -1;
        // readByte throws ArrayIndexOutOfBoundsException when mPos passes the end of mData; that
        // is how truncated data stops decoding.
        try {
            readHeader();
            readContents();
        } catch (ArrayIndexOutOfBoundsException e) {
            // a truncated file keeps the frames read so far
            Log.w(TAG, "GIF data ends early after " + mFrames.size() + " frames");
        } catch (OutOfMemoryError e) {
            // Turned into an IOException so callers handle a single exception type.
            throw new IOException("GIF too large for memory");
        }
        // Also rejects data that holds a header but no image.
        if (mFrames.isEmpty()) {
            throw new IOException("no frame in GIF data");
        }
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    /** The next frame, back to the first after the last; null before read(). */
    public Bitmap nextBitmap() {
        if (mFrames.isEmpty()) {
            return null;
        }
        // Wraps around: with 3 frames, successive calls return frames 0, 1, 2, 0 and so on.
        mCurrentFrame = (mCurrentFrame + 1) % mFrames.size();
        return mFrames.get(mCurrentFrame);
    }

    /** The delay (ms) of the frame nextBitmap() returned last; 0 when the GIF gives none. */
    public int nextDelay() {
        if (mCurrentFrame < 0) {
            return 0;
        }
        return mDelays.get(mCurrentFrame);
    }

    private int readByte() {
        // The mask makes the signed byte a value from 0 to 255.
        return mData[mPos++] & 0xff;
    }

    private int readShort() {
        // Little-endian: the bytes 0x40, 0x01 give 0x140, which is 320.
        return readByte() | (readByte() << 8);
    }

    private void readHeader() throws IOException {
        // 13 bytes are the 6-byte signature and version plus the 7-byte screen descriptor; only
        // "GIF" is checked, and mPos = 6 skips the version.
        if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F') {
            throw new IOException("not a GIF");
        }
        mPos = 6;
        mWidth = readShort();
        mHeight = readShort();
        int packed = readByte();
        mBackgroundIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // A size field n means 2^(n+1) colours, which is 2 << n; n = 7 gives 256.
            mGlobalColorTable = readColorTable(2 << (packed & 7));
        }
        // Multiplying as long keeps large sizes, such as 65535 by 65535, from overflowing before
        // the range check.
        long area = (long) mWidth * mHeight;
        if (mWidth <= 0 || mHeight <= 0 || area > Integer.MAX_VALUE) {
            throw new IOException("bad GIF size " + mWidth + "x" + mHeight);
        }
        mScreen = new int[(int) area];
    }

    private int[] readColorTable(int colors) {
        // The table always has 256 entries, so any 8-bit index is in range even when the file
        // lists fewer colours.
        int[] table = new int[256];
        for (int i = 0; i < colors; i++) {
            int r = readByte();
            int g = readByte();
            int b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readContents() {
        while (mPos < mData.length) {
            int code = readByte();
            // 0x2c starts an image descriptor and 0x21 an extension; label 0xf9 marks a graphic
            // control extension.
            if (code == 0x2c) {
                readImage();
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xf9) {
                    readGraphicControl();
                } else {
                    skipBlocks();
                }
            } else {
                // 0x3b trailer, or anything unknown: stop
                return;
            }
        }
    }

    private void readGraphicControl() {
        readByte(); // block size
        int packed = readByte();
        mDisposal = (packed >> 2) & 7;
        mTransparency = (packed & 1) != 0;
        // The GIF counts hundredths of a second; for example, 10 becomes 100 ms.
        mDelay = readShort() * 10;
        mTransIndex = readByte();
        // Reads the zero-size terminator that ends the extension.
        skipBlocks();
    }

    private void skipBlocks() {
        int size;
        // Each sub-block is a size byte followed by that many bytes, and a size of 0 ends the
        // chain.
        while ((size = readByte()) > 0) {
            mPos += size;
        }
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        boolean interlace = (packed & 0x40) != 0;
        int[] colorTable = mGlobalColorTable;
        if ((packed & 0x80) != 0) {
            colorTable = readColorTable(2 << (packed & 7));
        }
        // Without any colour table, an empty 256-entry table keeps the indexing below in range.
        if (colorTable == null) {
            colorTable = new int[256];
        }
        byte[] pixels = decodeLzw(iw * ih);

        // Disposal 3 restores the screen to what it was before this image, so a copy is taken
        // before drawing.
        int[] saved = mDisposal == 3 ? mScreen.clone() : null;
        int pass = 0;
        // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1; with ih = 10, decoded rows land on 0, 8, 4, 2, 6, 1, 3,
        // 5, 7, 9.
        int inc = interlace ? 8 : 1;
        int line = 0;
        for (int row = 0; row < ih; row++) {
            int destRow = row;
            if (interlace) {
                if (line >= ih) {
                    pass++;
                    line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
                    inc = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
                }
                destRow = line;
                line += inc;
            }
            int y = iy + destRow;
            if (y >= mHeight) {
                // Interlaced target rows are not in order, so a row below the screen is skipped
                // rather than ending the loop.
                continue;
            }
            for (int col = 0; col < iw; col++) {
                int x = ix + col;
                if (x >= mWidth) {
                    // Columns only increase, so the first one past the right edge ends the row.
                    break;
                }
                int index = pixels[row * iw + col] & 0xff;
                if (mTransparency && index == mTransIndex) {
                    // Transparent pixels leave the earlier screen content showing.
                    continue;
                }
                mScreen[y * mWidth + x] = colorTable[index];
            }
        }
        // Each frame is a bitmap built from the composed screen at this point.
        mFrames.add(Bitmap.createBitmap(mScreen, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        mDelays.add(mDelay);

        // disposal for the next frame: 2 clears the area to the background, 3 restores
        if (mDisposal == 2) {
            // Disposal 2 clears to transparent when this image used transparency or there is no
            // global table; otherwise it clears to the global background colour.
            int bg = (mTransparency || mGlobalColorTable == null) ? 0
                    : mGlobalColorTable[mBackgroundIndex];
            for (int y = iy; y < iy + ih && y < mHeight; y++) {
                for (int x = ix; x < ix + iw && x < mWidth; x++) {
                    mScreen[y * mWidth + x] = bg;
                }
            }
        } else if (saved != null) {
            mScreen = saved;
        }
        // Graphic control values apply to one image only, so an image with no extension gets
        // disposal 0, delay 0 and no transparency.
        mDisposal = 0;
        mDelay = 0;
        mTransparency = false;
    }

    /** The LZW-coded colour indices of an image (sub-blocks after the minimum code size). */
    private byte[] decodeLzw(int npix) {
        byte[] pixels = new byte[npix];
        // Minimum code size; for example, 8 gives clear code 256, end code 257, first free entry
        // 258 and 9-bit codes at the start.
        int dataSize = readByte();
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] stack = new byte[MAX_STACK_SIZE + 1];
        // Root codes stand for their own single index.
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }

        int datum = 0;
        int bits = 0;
        int first = 0;
        int top = 0;
        int pi = 0;
        int blockLeft = 0;
        boolean blocksEnded = false;
        // Each pass emits one pixel; when the stack is empty, one code is read to refill it.
        while (pi < npix) {
            if (top == 0) {
                // Bytes from the sub-blocks are packed least significant bit first into datum
                // until it holds one whole code.
                while (bits < codeSize && !blocksEnded) {
                    if (blockLeft == 0) {
                        blockLeft = readByte();
                        if (blockLeft == 0) {
                            blocksEnded = true;
                            break;
                        }
                    }
                    datum |= readByte() << bits;
                    bits += 8;
                    blockLeft--;
                }
                // The data ran out; pixels not yet decoded stay 0.
                if (bits < codeSize) {
                    break;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free entry cannot be decoded, and the end code finishes
                // the image; either one ends decoding.
                if (code > available || code == endOfInformation) {
                    break;
                }
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a root, so it is output directly and becomes the
                // previous code.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free entry is not in the table yet; its string is the
                // previous code's string plus that string's first index.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // The prefix chain is walked from the last index back to the root, so popping the
                // stack yields the indices in order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // At 4096 entries the table is full, so no more entries are added and the width
                // stays at 12 bits.
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // Codes widen when the next free entry reaches a power of two: available 512
                    // with mask 511 gives 0, so codeSize becomes 10 and the mask becomes 1023.
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            top--;
            pixels[pi++] = stack[top];
        }
        // skip the rest of the image's sub-blocks
        if (!blocksEnded) {
            mPos += blockLeft;
            skipBlocks();
        }
        return pixels;
    }
}
