/*
 * Tests coordinates x and y against limitX and limitY under a bit mask. Each three-bit group of
 * mask selects which outcomes of one comparison are accepted: 1 for greater, 2 for equal, 4 for
 * less. Groups at bits 0, 4, 8 and 12 compare x with limitX, x with limitY, y with limitX and y
 * with limitY, and a group of zero skips its test.
 */
package app.imaging;

public final class FlagMatcher {
    /**
     * With mask 0 every test is skipped and matches returns true.
     */
    public int mask = 0;
    
    public int limitX;
    public int limitY;
    public int x;
    public int y;

    public FlagMatcher() {
        this.limitX = Integer.MAX_VALUE;
        this.limitY = Integer.MAX_VALUE;
    }

    public boolean matches() {
        int i = this.mask;
        if ((i & 7) != 0) {
            int x = this.x;
            int limitX = this.limitX;
            // Example: mask 6 accepts x equal to or below limitX; a greater x gives 1 & 6 = 0, so
            // matches returns false.
            if (((x > limitX ? 1 : (x == limitX ? 2 : 4)) & i) == 0) {
                return false;
            }
        }
        if ((i & 112) != 0) {
            int x = this.x;
            int limitY = this.limitY;
            if ((((x > limitY ? 1 : (x == limitY ? 2 : 4)) << 4) & i) == 0) {
                return false;
            }
        }
        if ((this.mask & 1792) != 0) {
            int y = this.y;
            int limitX = this.limitX;
            if ((((y > limitX ? 1 : (y == limitX ? 2 : 4)) << 8) & this.mask) == 0) {
                return false;
            }
        }
        if ((this.mask & 28672) != 0) {
            int y = this.y;
            int limitY = this.limitY;
            if ((((y > limitY ? 1 : (y == limitY ? 2 : 4)) << 12) & this.mask) == 0) {
                return false;
            }
        }
        return true;
    }

    public int getMask() {
        return this.mask;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getLimitX() {
        return this.limitX;
    }

    public int getLimitY() {
        return this.limitY;
    }

    /**
     * This constructor sets nothing, so both limits stay 0 instead of Integer.MAX_VALUE.
     */
    public FlagMatcher(int i) {
    }
}
