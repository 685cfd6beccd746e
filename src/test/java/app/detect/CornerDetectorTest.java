/*
 * Tests CornerDetector on synthetic BitMatrix images. It checks the corners found for a black
 * rectangle around the centre, the refusal of a seed box that does not fit the image, and failure
 * when the rectangle touches the border. It also checks how GeometryUtils.round treats halves.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CornerDetectorTest {

    @Test
    public void detectReturnsTheFourCornersOfTheBlackRegionAroundTheCentre() throws Exception {
        BitMatrix image = new BitMatrix(100, 100);
        // setRegion(left, top, width, height) blackens x 30 to 69 and y 40 to 59, so the centre
        // (50, 50) falls inside.
        image.setRegion(30, 40, 40, 20);
        Set<String> corners = new HashSet<>();
        for (ResultPoint point : new CornerDetector(image).detect()) {
            // Collecting rounded coordinates in a set makes the check independent of the order in
            // which the corners come back.
            corners.add(Math.round(point.getX()) + "," + Math.round(point.getY()));
        }
        // Each corner lies one pixel inside the region's outer edge.
        assertEquals(new HashSet<>(Arrays.asList("31,41", "68,41", "31,58", "68,58")), corners);
    }

    @Test
    public void aSeedBoxOutsideTheImageIsRefused() {
        BitMatrix image = new BitMatrix(100, 100);
        // Each call gives a seed box that does not fit inside the 100 by 100 image, and the
        // constructor itself throws before any detect.
        assertThrows(NotFoundException.class, () -> new CornerDetector(image, 10, 3, 50));
        assertThrows(NotFoundException.class, () -> new CornerDetector(image, 10, 50, 95));
    }

    @Test
    public void aRegionThatReachesTheEdgeIsNotFound() throws Exception {
        BitMatrix image = new BitMatrix(100, 100);
        // Starting at x 30 with width 70, the region runs to x 99, the last column, so it touches
        // the right edge.
        image.setRegion(30, 40, 70, 20);
        assertThrows(NotFoundException.class, () -> new CornerDetector(image).detect());
    }

    @Test
    public void roundGoesHalfAwayFromZero() {
        // Halves round away from zero in both directions, unlike Math.round, which gives -2 for
        // -2.5f.
        assertEquals(3, GeometryUtils.round(2.5f));
        assertEquals(-3, GeometryUtils.round(-2.5f));
        assertEquals(2, GeometryUtils.round(2.49f));
    }
}
