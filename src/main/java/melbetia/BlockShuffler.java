/*
 * Animates a rectangular block of bytes inside World.cells, a row-major grid World.width cells
 * wide. configure must run first; it keeps the caller's arrays by reference and starts in the wait
 * phase. Each advance call then does at most one move or swap. The calls alternate between a move
 * phase driven by schedule and a wait phase counted by delay, and coversCell tests a cell against
 * the block's current origin.
 */
package melbetia;

public class BlockShuffler {
    private static final byte PHASE_MOVE = 0;
    private static final byte PHASE_WAIT = 1;
    // mode values (from flags bits 1-2)
    private static final byte MODE_SWAP   = 0;
    private static final byte MODE_MOVE   = 1;
    private static final byte MODE_MIRROR = 2;

    byte[] origin;     // [row, col] of block origin
    byte[] blockSize;  // [w, h]
    byte[] schedule;   // moves per step
    byte[] buffer;     // block contents
    byte[] backup;     // saved cells under the block
    byte   direction;
    byte   delay;
    byte   phase;
    byte   step;
    byte   progress;
    byte   flags;

    void configure(byte f, byte[] size, byte[] pos, byte[] buf, byte[] moves) {
        flags     = f;
        buffer    = buf;
        blockSize = size;
        schedule  = moves;
        origin    = pos;
        // Move mode needs a backup as big as the block, and buf must not be longer than w*h or the
        // copy throws.
        if ((flags >> 1 & 3) == MODE_MOVE) {
            // backup starts as a copy of buf, zero-padded if buf is shorter, so the first pick-up
            // writes buf's contents onto the starting area.
            backup = new byte[blockSize[0] * blockSize[1]];
            System.arraycopy(buf, 0, backup, 0, buf.length);
        }
        phase     = PHASE_WAIT;
        direction = -1;
        step      = 0;
        progress  = 0;
        delay     = 0;
    }

    /**
     * Flips between move (0) and wait (1) and clears both counters, so each phase counts from
     * zero.
     */
    void nextPhase() {
        phase ^= 1;
        delay  = 0;
        progress = 0;
    }

    /**
     * Answers true only when flags bit 4 is set: the row must be the origin row or the row one
     * step back against direction, and the column must lie within the block's width.
     */
    boolean coversCell(int col, int row) {
        if ((flags & 16) != 0) {
            if (row == origin[0] || row == origin[0] - direction) {
                for (int k = 0; k < blockSize[0]; k++) {
                    if (col == origin[1] + k) return true;
                }
            }
        }
        return false;
    }

    /**
     * One tick; any exception from the array work is printed, and fields keep whatever the tick
     * had changed so far.
     */
    void advance() {
        try {
            switch (phase) {
            case PHASE_MOVE: // 0
                // Each tick adds 1 to progress, so schedule[step] is the tick count of a step.
                // With {3, 2}: three moves, wait, two moves; step would then reach 2, so it stays
                // 1 and direction flips, replaying that entry in reverse from then on.
                if (progress < schedule[step]) {
                    int endR = origin[0] + blockSize[1];
                    int endC = origin[1] + blockSize[0];
                    int mode = (flags >> 1) & 3; // bits 1-2
                    int i2;
                    int j2;
                    switch (mode) {
                    case MODE_SWAP:  // swap block contents with the field
                    // Mirror shares the swap code; direction only counts ticks here and moves
                    // nothing.
                    case MODE_MIRROR:
                        for (i2 = origin[0]; i2 < endR; i2++) {
                            int wRow = i2 * World.width;
                            int bRow = (i2 - origin[0]) * blockSize[0];
                            for (j2 = origin[1]; j2 < endC; j2++) {
                                int bi = bRow + (j2 - origin[1]);
                                // Three XORs exchange the two bytes without a temporary: buffer 5
                                // and cell 3 give buffer 6, cell 5, buffer 3.
                                buffer[bi] ^= World.cells[wRow + j2];
                                int wi = wRow + j2;
                                World.cells[wi] ^= buffer[bi];
                                buffer[bi] ^= World.cells[wi];
                            }
                        }
                        break;
                    case MODE_MOVE:
                        // Pick up the block and restore the cells under it
                        for (i2 = origin[0]; i2 < endR; i2++) {
                            int wRow = i2 * World.width;
                            int bRow = (i2 - origin[0]) * blockSize[0];
                            for (j2 = origin[1]; j2 < endC; j2++) {
                                int bi = bRow + (j2 - origin[1]);
                                buffer[bi] = World.cells[wRow + j2];
                                World.cells[wRow + j2] = backup[bi];
                            }
                        }
                        // Move the block, saving the cells it now covers
                        origin[(flags & 1)] += direction;
                        endR = origin[0] + blockSize[1];
                        endC = origin[1] + blockSize[0];
                        for (i2 = origin[0]; i2 < endR; i2++) {
                            int wRow = i2 * World.width;
                            int bRow = (i2 - origin[0]) * blockSize[0];
                            for (j2 = origin[1]; j2 < endC; j2++) {
                                int bi = bRow + (j2 - origin[1]);
                                backup[bi] = World.cells[wRow + j2];
                                World.cells[wRow + j2] = buffer[bi];
                            }
                        }
                        break;
                    }
                    progress += Math.abs((int) direction);
                } else {
                    // Advance schedule step
                    step++;
                    if (step >= schedule.length) {
                        step--;
                        direction *= -1;
                    }
                    nextPhase();
                }
                break;

            case PHASE_WAIT: // 1
                // Without bit 3, advance alone never leaves the wait phase.
                if ((flags & 8) != 0) { // flags bit 3
                    delay++;
                    if (delay > 10) {
                        nextPhase();
                    }
                }
                break;
            }
        } catch (Exception e) {
            System.out.println("auto update err: " + e);
        }
    }
}
