package packet;

import java.io.ByteArrayOutputStream;

/**
 * A Blufi packet being reassembled from notification frames: the type and subtype of its frames
 * and the data gathered so far.
 */
public final class ReceivedPacket {
    public int type;
    public int subtype;
    public ByteArrayOutputStream dataStream;
}
