/*
 * Tiles the latest frame of each source into one image of 1920x1080 times a scale factor. consume
 * stores or replaces a source's frame, and render scales every stored frame to fit one grid cell,
 * centres it on a cell-sized image, then draws the cells row by row in ascending key order onto a
 * BGR canvas. The frame map is shared state, so consume, reset and render synchronize on the
 * instance and a render sees one consistent set of frames.
 */
package com.norvivex.recorder.converter.mix;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.util.Pair;

public class CompositeImage
{
    private static final int OUTPUT_WIDTH = 1920;
    private static final int OUTPUT_HEIGHT = 1080;
    private final int outputWidth;
    private final int outputHeight;
    /**
     * Latest frame per source key; the TreeMap's ascending key order fixes each source's grid
     * position.
     */
    private TreeMap<Long, BufferedImage> images = new TreeMap<>();

    /**
     * Both sides are floored after scaling, so factor 0.5 gives 960x540.
     */
    public CompositeImage(float factor)
    {
        this.outputHeight = (int) Math.floor(OUTPUT_HEIGHT * factor);
        this.outputWidth = (int) Math.floor(OUTPUT_WIDTH * factor);
    }

    /**
     * Resizes to the largest size inside width x height that keeps the aspect ratio. The branch
     * picks which side to match first, and the inner check switches to the other side if the first
     * choice overflows. Example: 640x480 into 960x540 gives dWidth 320 and dHeight 60, so the else
     * branch sets height 540 and width 540*1.333 = 720, which fits.
     */
    private static BufferedImage scaleImage(BufferedImage original, int width, int height)
    {
        float ratio = (float) original.getWidth() / original.getHeight();

        int dWidth = width - original.getWidth();
        int dHeight = height - original.getHeight();

        int newWidth;
        int newHeight;

        if (dWidth < dHeight)
        {
            newWidth = width;
            newHeight = (int) (((float) width) / ratio);
            if (newHeight > height)
            {
                newHeight = height;
                newWidth = (int) (((float) height) * ratio);
            }
        } else
        {
            newWidth =  (int) (((float) height) * ratio);
            newHeight = height;
            if (newWidth > width)
            {
                newWidth = width;
                newHeight = (int) (((float) width) / ratio);
            }
        }

        BufferedImage resized = new BufferedImage(newWidth, newHeight,
                original.getType());
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(original, 0,0, newWidth, newHeight, 0,0, original.getWidth(),
                original.getHeight(), null);

        g.dispose();

        return resized;
    }

    public synchronized void reset()
    {
        this.images.clear();
    }

    public synchronized BufferedImage render()
    {
        List<BufferedImage> wrappedImages = getWrappedImages();

        // With no frames stored the result is a blank output-sized canvas, which saveToFile uses
        // to learn the output dimensions.
        if (wrappedImages.isEmpty())
            return new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR);

        // All wrapped images share one cell size, so the first gives the grid step for every cell.
        BufferedImage firstImg = wrappedImages.iterator().next();

        int imgWidth = firstImg.getWidth();
        int imgHeight = firstImg.getHeight();

        BufferedImage canvas =
                new BufferedImage(
                        outputWidth,
                        outputHeight,
                        BufferedImage.TYPE_3BYTE_BGR);

        Graphics g = canvas.getGraphics();

        // The grid uses the same columns and rows as the cell shape. For 6 images that is 2 rows of 3,
        // each cell 640x360 at full scale.
        Pair<Double, Double> shape = getCctvShape();
        int rows = shape.getValue().intValue();
        int columns = shape.getKey().intValue();

        Iterator<BufferedImage> iterator = wrappedImages.iterator();

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < columns; j++)
            {
                // Cells past the last image stay black; 5 frames on a 3x3 grid leave four cells
                // empty.
                if (!iterator.hasNext()) continue;
                int startX = j * imgWidth;
                int startY = i * imgHeight;
                try
                {
                    g.drawImage(iterator.next(), startX, startY, null);
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
            }
        }

        g.dispose();

        return canvas;
    }

    /**
     * Key is columns, value is rows. One frame is 1x1, two are 2 columns by 1 row, three use 2x2;
     * otherwise each side is sqrt(count), rounded up when not whole, so 4 gives 2x2 and 5 or 6
     * give 3x3 with 640x360 cells at full scale. An empty map gives 0x0.
     */
    private Pair<Double, Double> getCctvShape()
    {
        if (images.size() == 1)
            return new Pair<>(1.0, 1.0);

        if (images.size() == 3)
            return new Pair<>(2.0, 2.0);

        if (images.size() == 2)
            return new Pair<>(2.0, 1.0);

        double imagesCountSqrt = Math.sqrt(images.size());
        int xShape = (int) Math.floor(imagesCountSqrt);
        int yShape = (int) Math.floor(imagesCountSqrt);
        boolean evenRatio = (imagesCountSqrt - Math.floor(imagesCountSqrt) == 0);

        return new Pair<>(
                evenRatio ? (double) xShape : xShape + 1,
                evenRatio ? (double) yShape : yShape + 1);
    }

    /**
     * Cells are floor(output / shape), e.g. 960x1080 for two frames at full scale. With no frames
     * the divisions by zero give infinity, but the loops never use it.
     */
    private List<BufferedImage> getWrappedImages()
    {
        Pair<Double, Double> cctvShape = getCctvShape();

        double frameWidth = Math.floor(outputWidth / cctvShape.getKey());
        double frameHeight = Math.floor(outputHeight / cctvShape.getValue());

        TreeMap<Long, BufferedImage> tmpImages = images;
        List<BufferedImage> res = new ArrayList<>();

        for (Map.Entry<Long, BufferedImage> entry : tmpImages.entrySet())
        {
            res.add(scaleImage(entry.getValue(), (int)frameWidth, (int)frameHeight));
        }

        for (int i = 0; i < res.size(); i++)
        {
            BufferedImage image = res.get(i);
            BufferedImage wrappedImage =
                    new BufferedImage(
                            (int) frameWidth,
                            (int) frameHeight,
                            image.getType());

            // Half the size difference centres the image: 720x540 in a 960x540 cell starts at x
            // 120, y 0, and the uncovered sides keep the new image's zeroed pixels.
            int dWidth = (int) Math.abs(frameWidth - image.getWidth());
            int dHeight = (int) Math.abs(frameHeight - image.getHeight());

            try
            {
                Graphics g = wrappedImage.getGraphics();
                g.drawImage(image, dWidth / 2, dHeight / 2, null);
                g.dispose();
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }

            res.set(i, wrappedImage);
        }

        return res;
    }

    /**
     * A later frame for the same key replaces the earlier one, so render shows each source's
     * latest frame.
     */
    public synchronized void consume(long ssrc, BufferedImage bufferAsImage)
    {
        this.images.put(ssrc, bufferAsImage);
    }

    public BufferedImage getEmptyFrame()
    {
        return new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_3BYTE_BGR);
    }
}
