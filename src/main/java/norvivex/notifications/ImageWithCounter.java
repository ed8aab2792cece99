package norvivex.notifications;

import java.awt.Image;

/**
 * An image with a counter badge drawn over it.
 */
public interface ImageWithCounter {
    void setSourceImage(Image sourceImage);

    Image getImage();

    void increment();

    void decrement();

    int getCount();

    void setCount(int count);
}
