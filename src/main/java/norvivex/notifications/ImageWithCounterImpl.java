/*
 * Draws a count badge onto the lower-right corner of a source image: a filled circle, and for
 * images taller than 20 pixels the count as text inside it. Every setter stores its value and
 * calls update, which rebuilds the cached result from the current source image and count, so
 * getImage returns the image for the latest state. A count of zero yields the source image itself
 * with no badge.
 */
package norvivex.notifications;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

public class ImageWithCounterImpl implements ImageWithCounter {
    private static final Color TEXT_COLOR = Color.white;
    private static final Color CIRCLE_COLOR = Color.decode("#3a97d3");
    private static final int SMALL_IMAGE_SIZE = 20;
    private static final String TEXT_OVER_HUNDRED = "99+";
    private static final double CIRCLE_TEXT_RATIO = 0.7;
    private static final double IMAGE_CIRCLE_ZOOMED_RATIO = 0.3;
    private static final double IMAGE_CIRCLE_NORMAL_RATIO = 0.6;
    private static final int MAXIMUM_COUNT_TO_SHOW = 100;


    /**
     * Starts at zero, so right after construction getImage returns the source image unchanged.
     */
    private int count = 0;
    private Image sourceImage;
    private Image imageWithCounter;

    public ImageWithCounterImpl(Image sourceImage) {
        setSourceImage(sourceImage);
    }

    @Override
    public void setSourceImage(Image sourceImage) {
        this.sourceImage = sourceImage;
        update();
    }

    @Override
    public Image getImage() {
        return imageWithCounter;
    }

    @Override
    public void increment() {
        count++;
        update();
    }

    @Override
    public void decrement() {
        count--;
        update();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
        update();
    }

    /**
     * Heights above SMALL_IMAGE_SIZE get a circle 0.6 times the height with text inside; smaller
     * ones get a 0.3 circle without text. Example: height 32 gives diameter (int) 19.2 = 19 at
     * corner 32 - 19 - 1 = 12; height 16 gives diameter 4 at corner 11.
     */
    private Image createImageWithCounter(Image sourceImage, int count) {
        if (count == 0) {
            return sourceImage;
        }

        BufferedImage result = AwtUtils.toBufferedImage(sourceImage);
        Graphics2D graphics = result.createGraphics();

        int bufferedImageHeight = result.getHeight();

        // draw a circle
        if (bufferedImageHeight > SMALL_IMAGE_SIZE) {
            int circleDiameter = (int) (bufferedImageHeight * IMAGE_CIRCLE_NORMAL_RATIO);
            int xAndY = (bufferedImageHeight - circleDiameter) - 1;
            drawCircle(graphics, xAndY, xAndY, circleDiameter);
            // Counts of 100 and above are shown as 99+, so 99 shows 99 and 100 shows 99+.
            String countText = count < MAXIMUM_COUNT_TO_SHOW ? String.valueOf(count) : TEXT_OVER_HUNDRED;
            drawText(countText, graphics, circleDiameter, xAndY);
        } else {
            int circleDiameter = (int) (bufferedImageHeight * IMAGE_CIRCLE_ZOOMED_RATIO);
            int xAndY = (bufferedImageHeight - circleDiameter) - 1;
            drawCircle(graphics, xAndY, xAndY, circleDiameter);
        }
        graphics.dispose();
        return result;
    }

    /**
     * Draws the same text three times, offset by 2, 0 and 1 pixels: a black bold copy first as a
     * shadow, then two white copies on top, so the call order decides what stays visible. Font
     * size is 0.7 of the diameter, e.g. 19 gives 13.
     */
    private void drawText(String text, Graphics2D graphics, int circleDiameter, int xAndY) {
        int textSize = (int) (circleDiameter * CIRCLE_TEXT_RATIO);
        drawStyledText2D(new StyledText2D(text, graphics, circleDiameter, xAndY,2, new Font("Default", Font.BOLD, textSize), Color.black));
        drawStyledText2D(new StyledText2D(text, graphics, circleDiameter, xAndY,0, new Font("Default", Font.PLAIN, textSize), TEXT_COLOR));
        drawStyledText2D(new StyledText2D(text, graphics, circleDiameter, xAndY,1, new Font("Default", Font.PLAIN, textSize), TEXT_COLOR));
    }

    private void drawStyledText2D(StyledText2D styledText2D) {
        styledText2D.getGraphics().setFont(styledText2D.getFont());
        styledText2D.getGraphics().setColor(styledText2D.getColor());
        int stringWidth = styledText2D.getGraphics().getFontMetrics().stringWidth(styledText2D.getText());
        int stringHeight = styledText2D.getGraphics().getFontMetrics().getHeight();
        // Centres the text on the circle: with corner 12 and diameter 19 the centre is 12 + 9 =
        // 21, the text starts half its width left of that, and the baseline sits a quarter of the
        // font height below it.
        int circleCenterXY = styledText2D.getXAndY() + styledText2D.getCircleDiameter() / 2;
        int baseLineX = circleCenterXY - stringWidth / 2;
        int baseLineY = circleCenterXY + stringHeight / 4;
        styledText2D.getGraphics().drawString(styledText2D.getText(), baseLineX + styledText2D.getdXY(), baseLineY + styledText2D.getdXY());
    }

    private void drawCircle(Graphics2D graphics, double x, double y, double diameter) {
        Ellipse2D.Double circle = new Ellipse2D.Double(x, y, diameter, diameter);
        graphics.setColor(CIRCLE_COLOR);
        graphics.draw(circle);
        graphics.fill(circle);
    }

    private void update() {
        imageWithCounter = createImageWithCounter(sourceImage, count);
    }
}
