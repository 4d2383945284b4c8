/*
 * Holds the shared layout vocabulary as small enums, plus Bounds, an immutable rectangle defined
 * by its left and top edges and its size. The private constructor means the class itself is never
 * created; only its nested types are used. Bounds supplies a rectangle union and a value
 * signature, and equals and hashCode compare all four fields.
 */
package se.alvolix.statusbartweak.runtime.layoutsolver;

public final class StatusBarLayoutSolver {
    private StatusBarLayoutSolver() {
    }

    public enum SplitRegion {
        NONE,
        LEFT,
        RIGHT
    }

    public enum LayoutPosition {
        LEFT,
        MIDDLE,
        RIGHT
    }

    public enum AnchorSide {
        LEFT,
        RIGHT
    }

    public enum LayoutItemKind {
        CARRIER,
        CLOCK,
        CHIP,
        NOTIFICATIONS,
        STATUS
    }

    public static final class Bounds {
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        public Bounds(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        /**
         * Builds the smallest box covering both rectangles. Example: (0,0,10,10) united with
         * (5,5,10,10) gives right max(10,15)=15, bottom 15, left 0 and top 0, so the result is
         * (0,0,15,15).
         */
        public Bounds union(Bounds other) {
            int right = Math.max(left + width, other.left + other.width);
            int bottom = Math.max(top + height, other.top + other.height);
            int newLeft = Math.min(left, other.left);
            int newTop = Math.min(top, other.top);
            return new Bounds(newLeft, newTop, right - newLeft, bottom - newTop);
        }

        /**
         * Mixes the four fields with the usual multiply-by-31 scheme, and int overflow simply
         * wraps. Equal bounds always give equal signatures, but different bounds can collide.
         */
        public int signature() {
            int result = 17;
            result = 31 * result + left;
            result = 31 * result + top;
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Bounds)) {
                return false;
            }
            Bounds bounds = (Bounds) obj;
            return left == bounds.left
                    && top == bounds.top
                    && width == bounds.width
                    && height == bounds.height;
        }

        @Override
        public int hashCode() {
            // Delegating to signature keeps hashCode consistent with equals, which compares the
            // same four fields.
            return signature();
        }
    }
}
