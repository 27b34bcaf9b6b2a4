package com.zalvino.blockbox.bbcommon;

/**
 * The Class BBPixel.
 */
public class BBPixel {

    /** The x coordinate. */
    protected float mX;

    /** The y coordinate. */
    protected float mY;

    /**
     * Instantiates a new pixel.
     */
    protected BBPixel() {

    }

    /**
     * Instantiates a new pixel.
     * 
     * @param x
     *            the x
     * @param y
     *            the y
     */
    protected BBPixel(float x, float y) {
        // Values are stored exactly as given; no range or sign check is made.
        this.mX = x;
        this.mY = y;

    }

    /**
     * Inits a Pixel object.
     * 
     * @return the pixel
     */
    public static BBPixel initPixel() {
        return new BBPixel();
    }

    /**
     * Inits a Pixel object.
     * 
     * @param x
     *            the x
     * @param y
     *            the y
     * @return the pixel
     */
    public static BBPixel initPixel(float x, float y) {
        return new BBPixel(x, y);
    }

    /**
     * Gets the x coordinate.
     * 
     * @return the x
     * @see {@link #setX(int)}
     */
    public float getX() {
        return mX;
    }

    /**
     * Sets the x coordinate.
     * 
     * @param x
     *            the new x
     * @see {@link #getX()}
     */
    public void setX(int x) {
        this.mX = x;
    }

    /**
     * Sets the x coordinate.
     * 
     * @param x
     *            the new x
     * @see {@link #getX()}
     */
    public void setX(float x) {
        this.mX = x;
    }

    /**
     * Gets the y coordinate.
     * 
     * @return the y
     * @see {@link #setY(int)}
     */
    public float getY() {
        return mY;
    }

    /**
     * Sets the y.
     * 
     * @param y
     *            the new y
     * @see {@link #getY()}
     */
    public void setY(int y) {
        this.mY = y;
    }

    /**
     * Sets the y.
     * 
     * @param y
     *            the new y
     * @see {@link #getY()}
     */
    public void setY(float y) {
        this.mY = y;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String result = "";

        // Prints float form, for example "x = 3.0; y = 4.5".
        result = "x = " + this.mX + "; y = " + this.mY;
        return result;
    }
}
