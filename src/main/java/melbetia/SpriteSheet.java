package melbetia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of a sprite, all held in one image.
 */
public class SpriteSheet {

    /**
     * Frame count when all frames have the same size, else a negative value.
     */
    private byte uniform;
    /**
     * Frame dimension in pixels.
     */
    private byte[] widths, heights;
    /**
     * Horizontal offset of each frame in the image, for frames of varying width.
     */
    private short[] offsets;
    /**
     * Image holding all frames.
     */
    private Image image;

    /**
     * Constructor taking free form input parameters.
     *
     * @param uniform frame count for frames of the same size, or a negative value.
     * @param u Width of frames in pixels.
     * @param v Height of frames in pixels.
     * @param resourceName Image resource name.
     */
    SpriteSheet(int uniform, byte[] u, byte[] v,
            String resourceName) {
        // Any failure, such as a missing resource, is only printed. The sheet is then kept with
        // image left null.
        try {
            // Above 0 means that many frames of one size, stacked vertically, with one width and
            // height entry. Below 0 means one entry per frame, laid side by side.
            this.uniform = (byte) uniform;
            this.widths = new byte[u.length];
            System.arraycopy(u, 0, this.widths, 0, u.length);
            this.heights = new byte[v.length];
            System.arraycopy(v, 0, this.heights, 0, v.length);
            // compute offsets
            if (this.uniform < 0) {
                this.offsets = new short[u.length];
                this.offsets[0] = 0;
                for (int i = 1; i < this.offsets.length; i++) {
                    // Offsets are running sums of widths, so widths 16, 21, 16, 21 give 0, 16, 37,
                    // 53.
                    this.offsets[i] = (short) (this.offsets[i - 1] + u[i - 1]);
                }
            }
            // release any previous image before loading
            if (this.image != null) {
                this.image = null;
            }
            // Requests a collection before the image is allocated.
            System.gc();
            this.image = Image.createImage("/image/"
                    + resourceName
                    + ".png");
        } catch (Exception e) {
            System.err.println("sprite " + resourceName + " err");
        }
    }

    /**
     * Retrieves the number of frames in this instance.
     *
     * @return the frame count.
     */
    byte getFrameCount() {
        // For uniform sheets the count comes from uniform, not from the one-entry arrays.
        if (this.uniform > 0) {
            return this.uniform;
        } else {
            return (byte) this.widths.length;
        }
    }

    /**
     * Retrieves the width of a frame in this instance.
     *
     * @return the width.
     */
    byte getWidth(int frameIndex) {
        // frameIndex is ignored for uniform sheets.
        if (this.uniform > 0) {
            return this.widths[0];
        } else {
            return this.widths[frameIndex];
        }
    }

    /**
     * Retrieves the height of a frame in this instance.
     *
     * @return the height.
     */
    byte getHeight(int frameIndex) {
        if (this.uniform > 0) {
            return this.heights[0];
        } else {
            return this.heights[frameIndex];
        }
    }

    /**
     * Tells whether the given box overlaps the frame placed at the given position.
     *
     * @param i Index of the frame.
     * @param x Horizontal absolute position of the frame in pixels.
     * @param y Vertical absolute position of the frame in pixels.
     * @param ox Horizontal absolute position of the box in pixels.
     * @param oy Vertical absolute position of the box in pixels.
     * @param ow Box width.
     * @param oh Box height.
     */
    boolean collides(int i, int x, int y,
            int ox, int oy, int ow, int oh) {
        // Indexes widths and heights directly, so for uniform sheets i must be 0.
        return ow + ox > x
                && oy - oh < y
                && x + this.widths[i] > ox
                && y - this.heights[i] < oy;

    }

    /**
     * Draws a frame column by column at the specified coordinates of upper left corner.
     *
     * @param g Where to draw.
     * @param x Horizontal position in world coordinates.
     * @param y Vertical position in world coordinates.
     */
    void drawRepeated(Graphics g, int x, int y, int frameIndex) {
        int offsetY;
        byte height = this.getHeight(frameIndex),
                width = this.getWidth(frameIndex);
        // Clip and image advance by 1 and 2 pixels per column, so column w shows frame column
        // width - 1 - w and the frame is drawn mirrored. With width 13, column 0 shows column 12.
        int xa = x - width + 1;
        offsetY = y;
        if (this.uniform > 0) {
            // frames of the same size are stacked vertically
            offsetY -= frameIndex * height;
        } else {
            // frames of varying width are placed side by side
            xa -= offsets[frameIndex];
        }
        for (int w = 0; w < width; w++) {
            // one pixel wide column
            g.setClip(x + w, y, 1, height);
            g.drawImage(image, xa, offsetY, Graphics.LEFT
                    | Graphics.TOP);
            xa += 2;
        }
        // restore graphic context
        g.setClip(0, 0, World.screenWidth,
                World.screenHeight);
    }

    /**
     * Draws a single frame with specified coordinates of upper left corner.
     *
     * @param g Where to draw.
     * @param x Horizontal position in world coordinates.
     * @param y Vertical position in world coordinates.
     */
    void drawFrame(Graphics g, int x, int y, int frameIndex) {
        // Clips to the frame box at x, y, then shifts the whole image so only that frame shows.
        // The clip is reset to the full screen afterwards.
        g.setClip(x, y, getWidth(frameIndex),
                getHeight(frameIndex));
        if (this.uniform > 0) {
            // frames of the same size are stacked vertically
            y -= frameIndex * this.heights[0];
        } else {
            // offsets precomputed on creation
            x -= this.offsets[frameIndex];
        }
        g.drawImage(this.image, x, y, Graphics.LEFT
                | Graphics.TOP);
        g.setClip(0, 0, World.screenWidth,
                World.screenHeight);
    }
}
