/*
 * Stand-in for the device gateway server: the PNG images it sends as Base64, a QR code for
 * SponsorDeviceForProfile's QRCode and a plain square for a provider's icon.
 *
 * The QR code is the plain form of ISO/IEC 18004: byte mode, error correction level L,
 * versions 1 to 6 (up to 134 bytes of text), mask pattern 0.
 */
package com.qualevik.identityx.gateway;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

final class QRCodeImage {

    // Level L, by version: all codewords, error correction codewords per block, blocks.
    private static final int[] TOTAL = {0, 26, 44, 70, 100, 134, 172};
    private static final int[] EC = {0, 7, 10, 15, 20, 26, 18};
    private static final int[] BLOCKS = {0, 1, 1, 1, 1, 1, 2};

    private static final int SCALE = 6;
    private static final int QUIET = 4;

    private final int size;
    private final boolean[][] dark;
    private final boolean[][] function;

    private QRCodeImage(int version) {
        size = 17 + 4 * version;
        dark = new boolean[size][size];
        function = new boolean[size][size];
    }

    /** Base64 PNG of a QR code holding text. */
    static String png(String text) throws IOException {
        QRCodeImage qr = encode(text.getBytes(StandardCharsets.UTF_8));
        int side = (qr.size + 2 * QUIET) * SCALE;
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int mx = x / SCALE - QUIET;
                int my = y / SCALE - QUIET;
                boolean on = mx >= 0 && my >= 0 && mx < qr.size && my < qr.size && qr.dark[my][mx];
                image.setRGB(x, y, on ? 0x000000 : 0xFFFFFF);
            }
        }
        return toBase64(image);
    }

    /** Base64 PNG of a square of one colour (0xRRGGBB). */
    static String square(int rgb, int side) throws IOException {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return toBase64(image);
    }

    private static String toBase64(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static QRCodeImage encode(byte[] text) {
        int version = 1;
        // 4 bits of mode and 8 of length come before the bytes.
        while (version < TOTAL.length && TOTAL[version] - EC[version] * BLOCKS[version] < text.length + 2) {
            version++;
        }
        if (version >= TOTAL.length) {
            throw new IllegalArgumentException("Text too long for a QR code: " + text.length + " bytes");
        }
        int dataLength = TOTAL[version] - EC[version] * BLOCKS[version];

        // Data codewords: byte mode, count, bytes, terminator, padding.
        byte[] data = new byte[dataLength];
        int bit = 0;
        bit = put(data, bit, 0x4, 4);
        bit = put(data, bit, text.length, 8);
        for (byte b : text) {
            bit = put(data, bit, b & 0xFF, 8);
        }
        bit = Math.min(bit + 4, dataLength * 8);
        int index = (bit + 7) / 8;
        for (boolean ec = true; index < dataLength; index++, ec = !ec) {
            data[index] = (byte) (ec ? 0xEC : 0x11);
        }

        // Split into blocks, add error correction, interleave.
        int blocks = BLOCKS[version];
        int blockLength = dataLength / blocks;
        byte[] divisor = generator(EC[version]);
        byte[][] ecc = new byte[blocks][];
        for (int b = 0; b < blocks; b++) {
            byte[] block = new byte[blockLength];
            System.arraycopy(data, b * blockLength, block, 0, blockLength);
            ecc[b] = remainder(block, divisor);
        }
        byte[] codewords = new byte[TOTAL[version]];
        int k = 0;
        for (int i = 0; i < blockLength; i++) {
            for (int b = 0; b < blocks; b++) {
                codewords[k++] = data[b * blockLength + i];
            }
        }
        for (int i = 0; i < EC[version]; i++) {
            for (int b = 0; b < blocks; b++) {
                codewords[k++] = ecc[b][i];
            }
        }

        QRCodeImage qr = new QRCodeImage(version);
        qr.drawFunctionPatterns(version);
        qr.drawCodewords(codewords);
        return qr;
    }

    private static int put(byte[] data, int bit, int value, int length) {
        for (int i = length - 1; i >= 0; i--, bit++) {
            if (((value >>> i) & 1) != 0) {
                data[bit >>> 3] |= (byte) (0x80 >>> (bit & 7));
            }
        }
        return bit;
    }

    private void set(int x, int y, boolean on) {
        dark[y][x] = on;
        function[y][x] = true;
    }

    private void drawFunctionPatterns(int version) {
        for (int i = 0; i < size; i++) {
            set(6, i, i % 2 == 0);
            set(i, 6, i % 2 == 0);
        }
        drawFinder(3, 3);
        drawFinder(size - 4, 3);
        drawFinder(3, size - 4);
        if (version > 1) {
            // Versions 2 to 6 have one alignment pattern clear of the finders.
            int p = size - 7;
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    set(p + dx, p + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                }
            }
        }
        drawFormat();
    }

    private void drawFinder(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                if (x >= 0 && y >= 0 && x < size && y < size) {
                    int d = Math.max(Math.abs(dx), Math.abs(dy));
                    set(x, y, d != 2 && d != 4);
                }
            }
        }
    }

    /** Format bits for level L (01) and mask 0, both copies, and the dark module. */
    private void drawFormat() {
        int value = 1 << 3;
        int rem = value;
        for (int i = 0; i < 10; i++) {
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        }
        int bits = ((value << 10) | rem) ^ 0x5412;

        for (int i = 0; i <= 5; i++) {
            set(8, i, bit(bits, i));
        }
        set(8, 7, bit(bits, 6));
        set(8, 8, bit(bits, 7));
        set(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) {
            set(14 - i, 8, bit(bits, i));
        }
        for (int i = 0; i < 8; i++) {
            set(size - 1 - i, 8, bit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            set(8, size - 15 + i, bit(bits, i));
        }
        set(8, size - 8, true);
    }

    private static boolean bit(int value, int i) {
        return ((value >>> i) & 1) != 0;
    }

    /** Zigzag placement of the codewords, with mask 0 applied to every data module. */
    private void drawCodewords(byte[] codewords) {
        int i = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5;
            }
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? size - 1 - vert : vert;
                    if (!function[y][x]) {
                        boolean on = false;
                        if (i < codewords.length * 8) {
                            on = bit(codewords[i >>> 3], 7 - (i & 7));
                            i++;
                        }
                        dark[y][x] = on ^ ((x + y) % 2 == 0);
                    }
                }
            }
        }
    }

    private static int multiply(int x, int y) {
        int z = 0;
        for (int i = 7; i >= 0; i--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> i) & 1) * x;
        }
        return z;
    }

    private static byte[] generator(int degree) {
        byte[] result = new byte[degree];
        result[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < result.length; j++) {
                result[j] = (byte) multiply(result[j] & 0xFF, root);
                if (j + 1 < result.length) {
                    result[j] ^= result[j + 1];
                }
            }
            root = multiply(root, 0x02);
        }
        return result;
    }

    private static byte[] remainder(byte[] data, byte[] divisor) {
        byte[] result = new byte[divisor.length];
        for (byte b : data) {
            int factor = (b ^ result[0]) & 0xFF;
            System.arraycopy(result, 1, result, 0, result.length - 1);
            result[result.length - 1] = 0;
            for (int i = 0; i < result.length; i++) {
                result[i] ^= (byte) multiply(divisor[i] & 0xFF, factor);
            }
        }
        return result;
    }
}
