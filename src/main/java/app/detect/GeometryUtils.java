/*
 * Distance, array-sum and rounding helpers used by the corner detector.
 */
package app.detect;

public final class GeometryUtils {

    public static float distance(float aX, float aY, float bX, float bY) {
        float xDiff = aX - bX;
        float yDiff = aY - bY;
        return ((float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff)));
    }

    public static float distance(int aX, int aY, int bX, int bY) {
        int xDiff = aX - bX;
        int yDiff = aY - bY;
        return ((float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff)));
    }


    public static int sum(int[] array) {
        int count = 0;
        for (int a : array) {
            count += a;
        }
        return count;
    }


    /**
     * Adds ±0.5 then truncates toward zero, so halves round away from zero: 2.5 gives 3, -2.5
     * gives -3, -1.2 gives -1.
     */
    public static int round(float d) {
        return (int) (d + (d < 0.0f ? -0.5f : 0.5f));
    }
}
