/**
 * Declares read-only size, offset, count, flag and activity queries for implementing objects.
 */
public interface Metered {

    int getHeight();

    boolean isActive();

    byte getFlags();

    int getWidth();

    short getOffset();

    int getCount();

}
