import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
 * Big-endian reader over a slice of a byte array, or a writer into a growing buffer
 * (createWriter). Resource reads (bytes, shorts, indexes and the Metered getters) trust the data;
 * readInt and readBoolean serve saved records and throw EOFException when a record is cut short.
 */
public final class DataReader implements Metered {

    private byte[] data;
    private int pos;
    private int end;
    private ByteArrayOutputStream out;

    public static DataReader wrap(byte[] data, int offset, int length) {
        DataReader reader = new DataReader();
        reader.data = data;
        reader.pos = offset;
        reader.end = offset + length;
        return reader;
    }

    public static DataReader createWriter() {
        DataReader writer = new DataReader();
        writer.out = new ByteArrayOutputStream();
        return writer;
    }

    /** The written bytes of a writer. */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte readByte() {
        return data[pos++];
    }

    public int readUnsignedByte() {
        return data[pos++] & 0xFF;
    }

    public short readShort() {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /** A four-byte resource or text id; -1 means none. */
    public int readIndex() {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() throws EOFException {
        if (end - pos < 4) {
            throw new EOFException();
        }
        return readIndex();
    }

    public boolean readBoolean() throws EOFException {
        if (pos >= end) {
            throw new EOFException();
        }
        return readByte() != 0;
    }

    public void skip(int count) {
        pos += count;
    }

    public void writeInt(int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public void writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
    }

    public int getWidth() {
        return readUnsignedByte();
    }

    public byte getFlags() {
        return readByte();
    }

    public short getOffset() {
        return readShort();
    }

    public boolean isActive() {
        return readByte() != 0;
    }

    public int getCount() {
        return readIndex();
    }

    public int getHeight() {
        return readIndex();
    }
}
