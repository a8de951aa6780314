/*
 * Keeps an ordered list of images and draws them by index, passing sized and region draws on to
 * TextRenderer. Indexes follow the order of adding, and clear empties the list so numbering starts
 * again at 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
    public Image[] images;

    public ImageBank() {
        this.clear();
    }

    public final int getImageWidth(int index) {
        return this.images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        return this.images[index].getHeight();
    }

    public final void clear() {
        this.images = new Image[0];
    }

    /**
     * Copies into a new array one slot longer on every call, so the new image's index equals the
     * old length: three adds to an empty bank give indexes 0, 1 and 2.
     */
    public final void add(Image image) {
        int length = this.images.length;
        Image[] old = this.images;
        this.images = new Image[length + 1];
        System.arraycopy(old, 0, this.images, 0, length);
        this.images[length] = image;
    }

    public final void drawImage(Graphics g, int index, int x, int y) {
        g.drawImage(this.images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImageSized(Graphics g, int index, int x, int y, int width) {
        TextRenderer.drawImageSized(g, this.images[index], x, y, width);
    }

    public final void drawImageRegion(Graphics g, int index, int x, int y, int srcX, int srcY, int srcW, int srcH) {
        TextRenderer.drawImageRegion(g, this.images[index], x, y, srcX, srcY, srcW, srcH);
    }
}
