/*
 * Animates and draws one cell of a sprite sheet cut into a grid of equal cells, numbered row by
 * row. advance moves the frame forward on a tick counter. draw clips to one cell and shifts the
 * whole sheet so that the chosen cell lands at x and y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCursor {

    Image image;
    int frame;
    int x, y;
    int lastFrame;
    int frameWidth, frameHeight;
    int columns, rows;
    int ticksPerFrame;
    int tick;
    boolean looping = true;
    boolean finished;
    private int clipHeight;

    public SpriteCursor(Image img, int width, int height) {
        this.image = img;
        frameWidth = width;
        frameHeight = height;
        this.clipHeight = frameHeight;
        columns = img.getWidth() / frameWidth;
        rows = img.getHeight() / frameHeight;
        lastFrame = columns * rows - 1;
        ticksPerFrame = 3;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setFrame(int index) {
        this.frame = index;
    }

    /**
     * With ticksPerFrame at 3, the first step comes on the fourth call and later steps come every
     * third call. Passing the last frame sets finished, whether the animation loops back to 0 or
     * holds on the last frame.
     */
    public final void advance() {
        if(tick >= ticksPerFrame) {
            tick = 0;

            frame++;
            if(frame > lastFrame) {
                if(looping) {    
                    frame = 0;
                }
                else {
                    frame = lastFrame;
                }

                finished = true;
            }
        }

        tick++;
    }

    public final void setClipHeight(int clipHeight) {
        this.clipHeight = clipHeight;
    }

    public final void draw(Graphics g) {
        // A frame index outside the sheet draws nothing.
        if(frame > lastFrame || frame < 0) {
            return;
        }

        g.setClip(x, y, frameWidth, clipHeight);
        // The sheet is shifted left by the cell's column and up by its row. For example, with 16
        // px cells in 2 columns, frame 3 moves the sheet by (-16, -16). The clip is then widened
        // again to 256x336.
        g.drawImage(image, x - (frame % columns) * frameWidth, y - (frame / columns) * frameHeight,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 256, 336);
    }
}
