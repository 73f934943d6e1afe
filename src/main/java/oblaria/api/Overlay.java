/*
 * Defines the State and Type enums that describe an overlay, each constant carrying a fixed
 * integer code from which it can be recovered.
 */
package oblaria.api;

public abstract class Overlay {
    public enum State {
        Unknown(0),
        Loading(1),
        HasError(2),
        Ready(3),
        EndOfFile(4),
        Destroyed(5);

        private int value = -1;

        private State(int value) {
            this.value = value;
        }

        /**
         * Scans values() for the constant whose code equals value; a code with no match, such as
         * 6, yields null rather than an exception.
         */
        protected static State fromValue(int value) {
            for (State item : State.values()) {
                if (item.value == value) {
                    return item;
                }
            }

            return null;
        }
    }

    public enum Type {
        Text (1),
        Sprite (2),
        PointList (3),
        Lines (4),
        Icon (5),
        BoundingBox (6),
        MemoryBitmap (7),
        Media (8),
        Animation3D (9),
        Html (10),
        HtmlEmbedded (11);

        private int value = -1;

        private Type(int value) {
            this.value = value;
        }

        /**
         * Same lookup for Type: codes run from 1 to 11, so 0 or 12 returns null.
         */
        protected static Type fromValue(int value) {
            for (Type item : Type.values()) {
                if (item.value == value) {
                    return item;
                }
            }

            return null;
        }
    }
}
