/*
 * Finds four corner points of a dark region in a binary image. Starting from a small square around
 * a point, detect grows a box outward one side at a time (right, bottom, left, top) until none of
 * its four edges touches a black pixel, and fails if any edge reaches the image border. It then
 * scans short diagonals inward from each corner of the box for the nearest black pixel, and
 * buildCorners nudges the four hits one pixel and orders them. Fields are fixed at construction
 * and detect keeps its box in locals, so every call starts from the same initial square.
 */
package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class CornerDetector {

    private final BitMatrix image;
    /**
     * Initial box edges as inclusive pixel coordinates, computed by the four-argument constructor
     * as the center plus or minus half the initial size.
     */
    private final int leftInit;
    private final int rightInit;
    private final int downInit;
    private final int upInit;
    /**
     * Cached image dimensions; detect treats reaching them as failure.
     */
    private final int height;
    private final int width;

    public CornerDetector(BitMatrix image) throws NotFoundException {
        // Defaults to a 10-pixel square at the image center, so a 100x80 image gives left 45,
        // right 55, up 35, down 45.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Shifts each point by one pixel and returns them in the order pointD, pointB, pointC, pointA;
     * which set of ±1 offsets is used depends only on which half of the image pointA lies in.
     */
    private ResultPoint[] buildCorners(ResultPoint pointA,
                                     ResultPoint pointB,
                                     ResultPoint pointC,
                                     ResultPoint pointD) {
        float aX = pointA.getX();
        float aY = pointA.getY();
        float bX = pointB.getX();
        float bY = pointB.getY();
        float cX = pointC.getX();
        float cY = pointC.getY();
        float dX = pointD.getX();
        float dY = pointD.getY();
        // The float division puts the split at 50.5 for a width of 101, so pointA at x 50 takes
        // this branch and at x 51 the other.
        if (aX < this.width / 2f) {
            return new ResultPoint[]{
                    new ResultPoint(dX - 1, dY + 1),
                    new ResultPoint(bX + 1, bY + 1),
                    new ResultPoint(cX - 1, cY - 1),
                    new ResultPoint(aX + 1, aY - 1),
            };
        } else {
            return new ResultPoint[]{
                    new ResultPoint(dX + 1, dY + 1),
                    new ResultPoint(bX + 1, bY - 1),
                    new ResultPoint(cX - 1, cY + 1),
                    new ResultPoint(aX - 1, aY - 1),
            };
        }
    }

    /**
     * Scans an inclusive span a..b and stops at the first black pixel: with xDirection it walks
     * columns along row fixed, otherwise rows along column fixed.
     */
    private boolean hasBlackAlongLine(int a, int b, int fixed, boolean xDirection) {
        if (xDirection) {
            for (int x = a; x <= b; x++) {
                if (this.image.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = a; y <= b; y++) {
                if (this.image.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Samples count evenly spaced points from a toward b, where count is the rounded Euclidean
     * length, and rounds each to a pixel; b itself is not sampled because i stops before count.
     * For (0,4) to (4,0) the length 5.66 rounds to 6, giving steps of about 0.667 and -0.667.
     */
    private ResultPoint findBlackPointAlongLine(float aX, float aY, float bX, float bY) {
        int count = GeometryUtils.round(GeometryUtils.distance(aX, aY, bX, bY));
        float xStep = (bX - aX) / count;
        float yStep = (bY - aY) / count;
        for (int i = 0; i < count; i++) {
            int x = GeometryUtils.round(aX + i * xStep);
            int y = GeometryUtils.round(aY + i * yStep);
            if (this.image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        // Null tells the caller to try a longer diagonal.
        return null;
    }

    /**
     * Returns four corner points or throws NotFoundException when the box hits the image border,
     * never meets black, or a corner diagonal finds no black pixel.
     */
    public ResultPoint[] detect() throws NotFoundException {

        int left = this.leftInit;
        int right = this.rightInit;
        int up = this.upInit;
        int down = this.downInit;
        // Set when any side moves in a pass; the outer loop repeats because widening one side
        // lengthens the edges the other sides test.
        boolean change = true;
        // Until a side first meets black it keeps stepping outward through white; after that it
        // advances only while its edge still has black, stopping at the first all-white line.
        boolean foundOnRight = false;
        boolean foundOnBottom = false;
        boolean foundOnLeft = false;
        boolean foundOnTop = false;
        // Stays false unless some pass moved a side because of black, in which case detect throws.
        boolean foundOnBorder = false;
        boolean failed = false;
        // Grow the box outward until every border is free of black pixels.
        while (change) {
            change = false;

            boolean rightInBounds = true;
            while ((rightInBounds || !foundOnRight) && right < this.width) {
                rightInBounds = this.hasBlackAlongLine(up, down, right, false);
                if (rightInBounds) {
                    right++;
                    foundOnRight = true;
                    change = true;
                } else if (!foundOnRight) {
                    right++;
                }
            }

            // The region touches or passes the right border, so no white margin surrounds it.
            if (right >= this.width) {
                failed = true;
                break;
            }

            boolean downInBounds = true;
            while ((downInBounds || !foundOnBottom) && down < this.height) {
                downInBounds = this.hasBlackAlongLine(left, right, down, true);
                if (downInBounds) {
                    down++;
                    foundOnBottom = true;
                    change = true;
                } else if (!foundOnBottom) {
                    down++;
                }
            }

            if (down >= this.height) {
                failed = true;
                break;
            }

            boolean leftInBounds = true;
            while ((leftInBounds || !foundOnLeft) && left >= 0) {
                leftInBounds = this.hasBlackAlongLine(up, down, left, false);
                if (leftInBounds) {
                    left--;
                    foundOnLeft = true;
                    change = true;
                } else if (!foundOnLeft) {
                    left--;
                }
            }

            if (left < 0) {
                failed = true;
                break;
            }

            boolean upInBounds = true;
            while ((upInBounds || !foundOnTop) && up >= 0) {
                upInBounds = this.hasBlackAlongLine(left, right, up, true);
                if (upInBounds) {
                    up--;
                    change = true;
                    foundOnTop = true;
                } else if (!foundOnTop) {
                    up--;
                }
            }

            if (up < 0) {
                failed = true;
                break;
            }

            if (change) {
                foundOnBorder = true;
            }
        }
        if (!failed && foundOnBorder) {
            // Width of the final box, used as the upper bound on diagonal length for all four
            // corners.
            int maxSize = right - left;
            ResultPoint aPoint = null;

            // Each pass scans a diagonal cutting off the bottom-left corner, growing inward: i of
            // 3 scans from (left, down-3) to (left+3, down).
            for (int i = 1; aPoint == null && i < maxSize; i++) {
                aPoint = this.findBlackPointAlongLine(left, down - i, left + i, down);
            }

            if (aPoint == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint bPoint = null;

            for (int i = 1; bPoint == null && i < maxSize; i++) {
                // Same search from the top-left corner, from (left, up+i) to (left+i, up).
                bPoint = this.findBlackPointAlongLine(left, up + i, left + i, up);
            }

            if (bPoint == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint cPoint = null;

            for (int i = 1; cPoint == null && i < maxSize; i++) {
                cPoint = this.findBlackPointAlongLine(right, up + i, right - i, up);
            }

            if (cPoint == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint dPoint = null;

            for (int i = 1; dPoint == null && i < maxSize; i++) {
                dPoint = this.findBlackPointAlongLine(right, down - i, right - i, down);
            }

            if (dPoint == null) {
                throw NotFoundException.getNotFoundInstance();
            } else {
                // Passes the bottom-right, bottom-left, top-right and top-left hits in that order,
                // matching buildCorners' parameter positions.
                return this.buildCorners(dPoint, aPoint, cPoint, bPoint);
            }

        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    public CornerDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer division, so an odd size such as 11 gives 5 and the box spans 11 pixels
        // inclusive.
        int halfsize = initSize / 2;
        this.leftInit = x - halfsize;
        this.rightInit = x + halfsize;
        this.upInit = y - halfsize;
        this.downInit = y + halfsize;
        // Rejects a starting box that does not lie fully inside the image.
        if (this.upInit < 0 || this.leftInit < 0 || this.downInit >= this.height || this.rightInit >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
