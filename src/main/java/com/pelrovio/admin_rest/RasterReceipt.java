package com.pelrovio.admin_rest;

import java.io.ByteArrayOutputStream;

/**
 * Builds ESC/POS raster commands (GS v 0) for a rendered receipt bitmap.
 *
 * Mono-bitmap only (8 px per byte).
 */
final class RasterReceipt {

    private RasterReceipt() {}

    /** Max raster rows per GS v 0 command (one "band"). */
    static final int BAND_ROWS = 128;

    /**
     * Predicate telling whether the source pixel at the given index
     * (row * width + col) is dark (should print).
     */
    interface Dark {
        boolean at(int index);
    }

    /**
     * @param widthPx printer-dot width of the receipt image.
     */
    static byte[] encode(int widthPx, int heightPx, Dark dark) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // ESC @ — initialise the printer so nothing from a prior job leaks in.
        s.write(0x1B);
        s.write(0x40);

        // Empty or negative sizes still produce the init bytes, so the printer is reset and
        // nothing prints.
        if (widthPx <= 0 || heightPx <= 0) return s.toByteArray();

        // Rounds up to whole bytes, e.g. 380 px gives 48 bytes, with the last 4 bits padded blank.
        final int bytesPerRow = (widthPx + 7) / 8; // 1 bit/px, MSB = leftmost pixel
        for (int y = 0; y < heightPx; y += BAND_ROWS) {
            // The last band holds the remainder, e.g. 300 rows gives bands of 128, 128 and 44.
            int rows = Math.min(BAND_ROWS, heightPx - y);
            // GS v 0 m xL xH yL yH [data]  — "GS 'v' '0'"
            s.write(0x1D);
            s.write(0x76);
            s.write(0x30);
            s.write(0x00);                 // m = 0 → normal density
            // Width is sent as a 16-bit little-endian byte count, e.g. 48 gives xL=48 and xH=0.
            s.write(bytesPerRow & 0xFF);   // xL
            s.write((bytesPerRow >> 8) & 0xFF); // xH
            s.write(rows & 0xFF);          // yL
            s.write((rows >> 8) & 0xFF);   // yH
            for (int ry = y; ry < y + rows; ry++) {
                for (int b = 0; b < bytesPerRow; b++) {
                    int byteVal = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = b * 8 + bit;
                        // Padding bits beyond widthPx stay 0 and are never looked up, so dark only
                        // sees indices below widthPx*heightPx.
                        if (x < widthPx && dark.at(ry * widthPx + x)) {
                            byteVal |= (0x80 >> bit); // dark → print (1)
                        }
                    }
                    s.write(byteVal);
                }
            }
        }
        return s.toByteArray();
    }
}
