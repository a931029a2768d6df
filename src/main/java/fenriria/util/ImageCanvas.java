package fenriria.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * This class implements a <CODE>Canvas</CODE> that displays an image.
 *
 */
public class ImageCanvas extends Canvas {
  /**
   * The width and height start unknown (-1) and are recorded by the first size query or by the
   * observer, whichever learns them first.
   */
  private Image mImage;
  private int mWidth = -1;
  private int mHeight = -1;

  /**
   *   Creates a new <CODE>ImageCanvas</CODE> containing the specified image.
   *   @param image_name the name of the image file.
   */
  public ImageCanvas(String image_name) {
    super();

    ImageCanvasObserver observer = new ImageCanvasObserver();
    Toolkit toolkit = Toolkit.getDefaultToolkit();

    mImage = toolkit.getImage(image_name);
    waitForImage();
    // The query returns -1 only if the image could not be loaded, so only a known value is kept.
    recordSize(mImage.getWidth(observer), mImage.getHeight(observer));
  }

  /**
   *   Creates a new <CODE>ImageCanvas</CODE> containing the image at 
   *   specified <CODE>URL</CODE>.
   *   @param image_url the <CODE>URL</CODE> of the image.
   */
  public ImageCanvas(URL image_url) {
    super();

    ImageCanvasObserver observer = new ImageCanvasObserver();
    Toolkit toolkit = Toolkit.getDefaultToolkit();

    mImage = toolkit.getImage(image_url);
    waitForImage();
    recordSize(mImage.getWidth(observer), mImage.getHeight(observer));
  }

  /**
   *   Waits until the image is loaded, so that the layout gets its size.
   */
  private void waitForImage() {
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(mImage, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException e) {
    }
  }

  /**
   *   Records the image's width and height where they are known (not -1).
   */
  private void recordSize(int width, int height) {
    if (width >= 0) mWidth = width;
    if (height >= 0) mHeight = height;
  }

  /**
   *   Draws the image in the canvas.
   *   @param graphics the graphics context to do the drawing in.
   */
  public void paint(Graphics graphics) {
    // Draws nothing until both sizes are known, which avoids a negative draw size.
    if ((mWidth > 0) && (mHeight > 0)) {
      int width = this.getSize().width;
      int height = this.getSize().height;

      // Centres the image at its natural size; a canvas smaller than the image gives negative
      // offsets and clips it.
      graphics.drawImage(mImage, (width - mWidth) / 2, (height - mHeight) / 2,
                         mWidth, mHeight, this);
    }
  }

  /**
   *   Returns the image's minimum size.
   *   @return the image's minimum size.
   */
  public Dimension getMinimumSize() {
    // An image that could not be loaded reports -1 values, which give the canvas no space.
    return new Dimension(mWidth, mHeight);
  }

  /**
   *   Returns the image's preferred size.
   *   @return the image's preferred size.
   */
  public Dimension getPreferredSize() {
    return new Dimension(mWidth, mHeight);
  }

  /**
   *   This class implements an <CODE>ImageObserver</CODE> used by the
   *   <CODE>ImageCanvas</CODE> class to learn the image's size.
   */
  class ImageCanvasObserver implements ImageObserver {

    /**
     *   Records the image's width and height as they become available.
     *   @param image the <CODE>Image</CODE> being updated.
     *   @param flags a set of flags indicating whether or not
     *                the data is available.
     *   @param x the x coordinate of the top-left corner of the image.
     *   @param y the y coordinate of the top-left corner of the image.
     *   @param width the width of the image.
     *   @param height the height of the image.
     *   @return <I>true</I> while the image's width or height is still unknown.
     */
    public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
      // The flags say which size fields are valid in this call; only those fields are copied.
      if ((flags & ImageObserver.WIDTH) != 0) mWidth = width;
      if ((flags & ImageObserver.HEIGHT) != 0) mHeight = height;

      // Returning true asks for more updates; false stops them once both sizes are non-negative.
      return (width < 0 || height < 0);
    }
  }
}
