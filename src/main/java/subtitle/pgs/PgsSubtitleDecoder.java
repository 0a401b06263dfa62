/*
 * Decodes PGS subtitle data into bitmap cues. Each call to a() wraps the input in buffer, inflates
 * it in place when it starts as zlib data, and clears the shared PgsSubtitleState. It then parses
 * segments one by one: presentation, object and palette segments fill the state, and an end
 * segment turns that state into a cue and clears it again. All cues from one call go to the output
 * together as a single e_2.
 */
package subtitle.pgs;

import L0.a_2;

import L1.e_2;
import L1.s_2;

import M0.K_2;
import M0.g_2;
import M0.z_2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.Inflater;

public final class PgsSubtitleDecoder
implements s_2 {
    public final z_2 buffer = new z_2();
    public final z_2 inflatedBuffer = new z_2();
    public final PgsSubtitleState state;
    /**
     * Created on the first compressed input and reused by later calls.
     */
    public Inflater inflater;

    public PgsSubtitleDecoder() {
        this.state = new PgsSubtitleState();
    }

    /**
     * Reads a one-byte type and a two-byte length, then dispatches on the type; 20, 21, 22 and 128
     * are the PGS palette, object, presentation and end segment types. Any other type is skipped
     * by its length.
     */
    public static a_2 parseSegment(z_2 data, PgsSubtitleState pgsSubtitleState) {
        int limit = data.g();
        int sectionType = data.G();
        int sectionLength = data.M();
        int newPosition = data.f() + sectionLength;
        // A declared length that runs past g() moves to g() and yields no cue.
        if (newPosition > limit) {
            data.T(limit);
            return null;
        }
        switch (sectionType) {
            case 22: {
                PgsSubtitleState.readPresentationSegment(pgsSubtitleState, data, sectionLength);
                break;
            }
            case 21: {
                PgsSubtitleState.readObjectSegment(pgsSubtitleState, data, sectionLength);
                break;
            }
            case 20: {
                PgsSubtitleState.readPaletteSegment(pgsSubtitleState, data, sectionLength);
                break;
            }
            case 128: {
                // The end segment yields the cue, which is null if the state is incomplete, and
                // clears the state for the next display set.
                a_2 cue = pgsSubtitleState.buildBitmap();
                pgsSubtitleState.reset();
                data.T(newPosition);
                return cue;
            }
        }
        // The position jumps to the declared end whatever the parser consumed, so short or unknown
        // segments do not misalign the next header.
        data.T(newPosition);
        return null;
    }

    @Override
    public void a(byte[] data, int offset, int length, s_2.b_2 options, g_2 output) {
        PgsSubtitleDecoder pgsSubtitleDecoder = this;
        // The buffer covers data up to offset + length and then moves to offset, so the bytes
        // before offset are skipped.
        pgsSubtitleDecoder.buffer.R(data, offset + length);
        pgsSubtitleDecoder.buffer.T(offset);
        pgsSubtitleDecoder.inflateData(pgsSubtitleDecoder.buffer);
        pgsSubtitleDecoder.state.reset();
        ArrayList<a_2> cues = new ArrayList<>();
        // Three bytes is the smallest segment header, so fewer remaining means nothing more to
        // parse.
        while (pgsSubtitleDecoder.buffer.a() >= 3) {
            z_2 segmentData = pgsSubtitleDecoder.buffer;
            PgsSubtitleState pgsSubtitleState = pgsSubtitleDecoder.state;
            a_2 cue = PgsSubtitleDecoder.parseSegment(segmentData, pgsSubtitleState);
            if (cue == null) continue;
            cues.add(cue);
        }
        // Both time values are Long.MIN_VALUE + 1, and an empty cue list is still delivered.
        output.accept(new e_2(cues, -9223372036854775807L, -9223372036854775807L));
    }

    @Override
    public int c() {
        return 2;
    }

    // Data starting with 0x78 is zlib-compressed and gets inflated in place.
    public final void inflateData(z_2 data) {
        if (data.a() > 0 && data.j() == 120) {
            if (this.inflater == null) {
                this.inflater = new Inflater();
            }
            // The buffer takes the inflated bytes only when w0 returns true; otherwise the
            // original bytes are parsed.
            if (K_2.w0(data, this.inflatedBuffer, this.inflater)) {
                data.R(this.inflatedBuffer.e(), this.inflatedBuffer.g());
            }
        }
    }

    /**
     * Collects the pieces of one display set as segments arrive. reset() clears the sizes,
     * positions, object data and palette flag, while parsePalette zeroes the palette array itself.
     */
    public static final class PgsSubtitleState {
        public final z_2 bitmapData = new z_2();
        public int bitmapHeight;
        public int bitmapWidth;
        public boolean hasPalette;
        public final int[] palette = new int[256];
        public int planeHeight;
        public int planeWidth;
        public int windowX;
        public int windowY;

        public a_2 buildBitmap() {
            // A cue needs nonzero plane and bitmap sizes, a palette, and object data whose f() has
            // reached its g(), meaning every declared byte has arrived.
            if (this.planeWidth == 0 || this.planeHeight == 0 || this.bitmapWidth == 0 || this.bitmapHeight == 0 || this.bitmapData.g() == 0 || this.bitmapData.f() != this.bitmapData.g() || !this.hasPalette) {
                return null;
            }
            this.bitmapData.T(0);
            int[] pixels = new int[this.bitmapWidth * this.bitmapHeight];
            int index = 0;
            // Run-length encoded: a zero byte introduces a run of one color.
            while (index < pixels.length) {
                int colorIndex = this.bitmapData.G();
                if (colorIndex != 0) {
                    int nextIndex = index + 1;
                    pixels[index] = this.palette[colorIndex];
                    index = nextIndex;
                    continue;
                }
                int runFlags = this.bitmapData.G();
                // A zero flag byte after the zero escape marks the end of a line and writes no
                // pixels.
                if (runFlags == 0) continue;
                // Bit 0x40 selects a 14-bit length made of six flag bits plus the next byte: flags
                // 0x45 followed by 0x10 give 0x05 << 8 | 0x10 = 1296 pixels. Without bit 0x40,
                // flags 0x0A give 10 pixels.
                int runLength = (runFlags & 0x40) == 0 ? runFlags & 0x3F : (runFlags & 0x3F) << 8 | this.bitmapData.G();
                // Bit 0x80 means a palette index byte follows; otherwise the run uses palette[0].
                int color = (runFlags & 0x80) == 0 ? this.palette[0] : this.palette[this.bitmapData.G()];
                // Runs are clipped at the end of the pixel array, so an oversized length fills
                // only up to the end of the bitmap.
                int runEnd = Math.min(runLength + index, pixels.length);
                Arrays.fill(pixels, index, runEnd, color);
                index = runEnd;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, this.bitmapWidth, this.bitmapHeight, Bitmap.Config.ARGB_8888);
            // Placement and size are fractions of the plane: windowX 480 on a 1920-wide plane
            // gives 0.25, and a 960-wide bitmap gives 0.5.
            return new a_2.b_2().f(bitmap).k((float)this.windowX / (float)this.planeWidth).l(0).h((float)this.windowY / (float)this.planeHeight, 0).i(0).n((float)this.bitmapWidth / (float)this.planeWidth).g((float)this.bitmapHeight / (float)this.planeHeight).a();
        }

        public final void parseObject(z_2 data, int length) {
            int objectDataLength;
            if (length < 4) {
                return;
            }
            data.U(3);
            // Bit 0x80 of this flag byte marks a fragment that carries the object header with the
            // data length, width and height.
            boolean hasObjectHeader = (data.G() & 128) != 0;
            int remaining = length - 4;
            if (hasObjectHeader) {
                // The header takes 7 bytes, since remaining then becomes length minus 11. Its data
                // length includes the 4 bytes of width and height, hence objectDataLength - 4.
                if (remaining < 7 || (objectDataLength = data.J()) < 4) {
                    return;
                }
                this.bitmapWidth = data.M();
                this.bitmapHeight = data.M();
                this.bitmapData.P(objectDataLength - 4);
                remaining = length - 11;
            }
            int position = this.bitmapData.f();
            int limit = this.bitmapData.g();
            // Later fragments append after position, and bytes beyond the room left are dropped.
            if (position < limit && remaining > 0) {
                int bytesToRead = Math.min(remaining, limit - position);
                data.l(this.bitmapData.e(), position, bytesToRead);
                this.bitmapData.T(position + bytesToRead);
            }
        }

        public final void parsePalette(z_2 data, int length) {
            // Length must be 2 plus whole 5-byte entries: 12 gives two entries after the 2 skipped
            // bytes, while 13 is rejected.
            if (length % 5 != 2) {
                return;
            }
            data.U(2);
            // Indexes not listed in this segment end up as 0, fully transparent black.
            Arrays.fill(this.palette, 0);
            int entryCount = length / 5;
            for (int i = 0; i < entryCount; ++i) {
                int entryId = data.G();
                int luma = data.G();
                int cr = data.G();
                int cb = data.G();
                int alpha = data.G();
                // YCrCb entry converted to ARGB
                double y = luma;
                double crOffset = cr - 128;
                double cbOffset = cb - 128;
                // Standard YCbCr-to-RGB coefficients are used, with each channel clamped to 0-255;
                // Y 128 with Cr and Cb at 128 gives grey 128, 128, 128.
                int red = K_2.p((int)(1.402 * crOffset + y), 0, 255);
                int green = K_2.p((int)(y - 0.34414 * cbOffset - crOffset * 0.71414), 0, 255);
                int blue = K_2.p((int)(y + cbOffset * 1.772), 0, 255);
                this.palette[entryId] = alpha << 24 | red << 16 | green << 8 | blue;
            }
            this.hasPalette = true;
        }

        public final void parsePresentation(z_2 data, int length) {
            // 19 bytes cover the fields read and skipped here, and a shorter segment leaves the
            // state unchanged.
            if (length < 19) {
                return;
            }
            this.planeWidth = data.M();
            this.planeHeight = data.M();
            data.U(11);
            this.windowX = data.M();
            this.windowY = data.M();
        }

        public static void readObjectSegment(PgsSubtitleState pgsSubtitleState, z_2 data, int length) {
            pgsSubtitleState.parseObject(data, length);
        }

        public static void readPaletteSegment(PgsSubtitleState pgsSubtitleState, z_2 data, int length) {
            pgsSubtitleState.parsePalette(data, length);
        }

        public static void readPresentationSegment(PgsSubtitleState pgsSubtitleState, z_2 data, int length) {
            pgsSubtitleState.parsePresentation(data, length);
        }

        public void reset() {
            this.planeWidth = 0;
            this.planeHeight = 0;
            this.windowX = 0;
            this.windowY = 0;
            this.bitmapWidth = 0;
            this.bitmapHeight = 0;
            this.bitmapData.P(0);
            this.hasPalette = false;
        }
    }
}
