/*
 * Renders a text string as a square black-on-white bitmap that looks like a QR code.
 * generateWithBitMatrix fills a 25x25 boolean grid in three stages: fixed corner squares, timing
 * lines and a small square, then data cells. Each data cell takes one bit of a 256-byte array that
 * hashData derives from the input's bytes. isReserved keeps the data fill from overwriting the
 * fixed shapes. The grid is then scaled into pixels. generate catches any failure and returns a
 * 21x21 grid drawn with only the corner squares.
 */
package tw.valvaria.ims.views.components;

import android.graphics.Bitmap;
import android.graphics.Color;

import kotlin.text.Charsets;

/**
 * Draws a QR-style bitmap whose data cells are filled from a hash of the input.
 * This is not a standard QR encoder.
 */
public final class QRCodeGenerator {

    /**
     * Shared single instance. The class keeps no per-call state, so every call builds its own grid
     * and bitmap.
     */
    public static final QRCodeGenerator INSTANCE = new QRCodeGenerator();

    private QRCodeGenerator() {}

    /**
     * Any exception from encoding or drawing is swallowed and answered with the placeholder. A
     * null text or an empty string both end up there.
     */
    public final Bitmap generate(String text, int size) {
        try {
            return generateWithBitMatrix(text, size);
        } catch (Exception e) {
            return generatePlaceholder(size);
        }
    }

    private Bitmap generateWithBitMatrix(String input, int size) {
        byte[] data = input.getBytes(Charsets.UTF_8);
        // The finder offsets, timing range and reserved bounds below are all computed from this
        // value. Changing it moves all of them together.
        int gridSize = 25;

        // Build a simple QR-like matrix from input data
        // Uses a deterministic hash of the input to fill cells
        boolean[][] modules = new boolean[gridSize][gridSize];

        // Finder patterns (3 corners) — the three large squares
        drawFinderPattern(modules, 0, 0);
        // startRow 18, startCol 0 puts this square in the lower-left corner. The next call, at row
        // 0 and column 18, puts one in the upper-right.
        drawFinderPattern(modules, gridSize - 7, 0);
        drawFinderPattern(modules, 0, gridSize - 7);

        // Timing patterns (alternating dark/light lines)
        for (int i = 8; i < gridSize - 8; i++) {
            // i runs from 8 to 16, so row 6 and column 6 get dark cells at 8, 10, …, 16 between
            // the finder squares.
            modules[6][i] = (i % 2 == 0);
            modules[i][6] = (i % 2 == 0);
        }

        // Alignment pattern (small square near bottom-right)
        drawAlignmentPattern(modules, gridSize - 7, gridSize - 7);

        // Fill data cells using hash of input
        char[] hash = hashData(data);
        // Counts only the cells actually written, so skipped reserved cells do not consume hash
        // bits.
        int bitIndex = 0;
        // Fill two columns at a time, from right to left
        for (int col = gridSize - 1; col >= 1; col -= 2) {
            // With gridSize 25, col takes the values 24, 22, …, 8, 6, 3, 1. When it reaches 6 it
            // is moved to 5, so the pair becomes columns 5 and 4 and column 6 is never filled.
            if (col == 6) col = 5; // skip timing column
            for (int row = 0; row < gridSize; row++) {
                for (int c = 0; c < 2; c++) {
                    int colIdx = col - c;
                    if (colIdx < 0 || colIdx >= gridSize) continue;
                    // Skipping by position keeps the finder, timing and alignment cells exactly as
                    // they were drawn above.
                    if (isReserved(modules, row, colIdx, gridSize)) continue;

                    // Cell number bitIndex reads bit (bitIndex % 8) of byte (bitIndex % 256). For
                    // example, bitIndex 10 reads bit 2 of hash[10].
                    boolean dark = (hash[bitIndex % hash.length] & (1 << (bitIndex % 8))) != 0;
                    modules[row][colIdx] = dark;
                    bitIndex++;
                }
            }
        }

        // Scale to requested size
        int cellSize = size / gridSize;
        // Cells are whole pixels. Size 300 gives 12-pixel cells that fill the bitmap, and size 310
        // also gives 12, leaving a 10-pixel white strip at the right and bottom. Any size below 25
        // gives 0, so no cell is drawn and the result stays all white.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);

        for (int y = 0; y < gridSize; y++) {
            for (int x = 0; x < gridSize; x++) {
                if (modules[y][x]) {
                    for (int dy = 0; dy < cellSize; dy++) {
                        for (int dx = 0; dx < cellSize; dx++) {
                            int px = x * cellSize + dx;
                            int py = y * cellSize + dy;
                            if (px < size && py < size) {
                                result.setPixel(px, py, Color.BLACK);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Draws a 7x7 square: a dark outer ring, a light ring, and a dark 3x3 centre. Cells that fall
     * past the bottom or right edge are skipped.
     */
    private void drawFinderPattern(boolean[][] m, int startRow, int startCol) {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                int row = startRow + r;
                int col = startCol + c;
                if (row >= m.length || col >= m[0].length) continue;
                // Outer border
                boolean dark = r == 0 || r == 6 || c == 0 || c == 6
                    // Inner 3x3
                    || (r >= 2 && r < 5 && c >= 2 && c < 5);
                m[row][col] = dark;
            }
        }
        // White separator around finder pattern
        for (int i = -1; i < 8; i++) {
            // Clears a one-cell light border on all four sides, from -1 to 7. setModule drops
            // coordinates outside the grid, which lets the corner squares sit flush against the
            // edges.
            setModule(m, startRow - 1, startCol + i, false);
            setModule(m, startRow + 7, startCol + i, false);
            setModule(m, startRow + i, startCol - 1, false);
            setModule(m, startRow + i, startCol + 7, false);
        }
    }

    private void drawAlignmentPattern(boolean[][] m, int centerRow, int centerCol) {
        for (int r = -2; r <= 2; r++) {
            for (int c = -2; c <= 2; c++) {
                int row = centerRow + r;
                int col = centerCol + c;
                if (row < 0 || row >= m.length || col < 0 || col >= m[0].length) continue;
                // Makes a 5x5 pattern: a dark outer ring, a light inner ring, and a single dark
                // centre cell.
                boolean dark = r == -2 || r == 2 || c == -2 || c == 2 || (r == 0 && c == 0);
                m[row][col] = dark;
            }
        }
    }

    private void setModule(boolean[][] m, int row, int col, boolean value) {
        if (row >= 0 && row < m.length && col >= 0 && col < m[0].length) {
            m[row][col] = value;
        }
    }

    /**
     * The result depends only on row, col and gridSize. Each region includes the separator, so the
     * finder zones span 9 cells from their edge. The alignment zone spans rows and columns 16 to
     * 20 for a 25-cell grid.
     */
    private boolean isReserved(boolean[][] m, int row, int col, int gridSize) {
        // Top-left finder
        if (row < 9 && col < 9) return true;
        // Top-right finder
        if (row < 9 && col >= gridSize - 8) return true;
        // Bottom-left finder
        if (row >= gridSize - 8 && col < 9) return true;
        // Timing
        if (row == 6 || col == 6) return true;
        // Alignment
        if (row >= gridSize - 9 && row < gridSize - 4 &&
            col >= gridSize - 9 && col < gridSize - 4) return true;
        return false;
    }

    private char[] hashData(byte[] data) {
        // Simple hash expansion — deterministic from input
        char[] result = new char[256];
        // Mixes each byte into h by XOR followed by a 32-bit multiply that wraps on overflow. The
        // low 8 bits of h after each step become the next output byte.
        int h = 0x811c9dc5;
        for (int i = 0; i < 256; i++) {
            // The input is reused cyclically when it is shorter than 256 bytes, and bytes past the
            // 256th never influence the result. Java bytes are signed, so a byte above 0x7F is
            // sign-extended and flips h's high bits as well.
            h = (h ^ data[i % data.length]) * 0x01000193;
            result[i] = (char) (h & 0xFF);
        }
        return result;
    }

    /**
     * Uses a 21x21 grid with corner squares at (0,0), (14,0) and (0,14) and no data cells. The
     * module size is truncated the same way as in the main path, so size 210 gives 10-pixel cells.
     */
    private Bitmap generatePlaceholder(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        int module = size / 21; // QR version 1 is 21x21
        boolean[][] grid = new boolean[21][21];
        drawFinderPattern(grid, 0, 0);
        drawFinderPattern(grid, 14, 0);
        drawFinderPattern(grid, 0, 14);
        for (int y = 0; y < 21; y++) {
            for (int x = 0; x < 21; x++) {
                if (grid[y][x]) {
                    for (int py = 0; py < module; py++) {
                        for (int px = 0; px < module; px++) {
                            int sx = x * module + px;
                            int sy = y * module + py;
                            if (sx < size && sy < size) bmp.setPixel(sx, sy, Color.BLACK);
                        }
                    }
                }
            }
        }
        return bmp;
    }
}
