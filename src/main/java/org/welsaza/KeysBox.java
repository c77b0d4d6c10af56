/*
 * Handles a "keys" container whose children are preceded by 8 bytes: a 4-byte version/flags value
 * and an entry count. Parsing consumes and discards those bytes before the normal container parse,
 * and writing regenerates them as zero and the current child count, so the count always matches
 * the children written.
 */
package org.welsaza;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.mp4parser.BoxParser;
import org.mp4parser.support.AbstractContainerBox;
import org.mp4parser.tools.IsoTypeReader;
import org.mp4parser.tools.IsoTypeWriter;

public class KeysBox extends AbstractContainerBox {

    public static final String TYPE = "keys";

    public KeysBox() {
        super(TYPE);
    }

    @Override
    public void parse(ReadableByteChannel dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        // The caller's limit is saved so the header buffer can be handed on unchanged after
        // borrowing it to read the prefix.
        int limit = header.limit();
        ((Buffer) header).limit(8);
        dataSource.read(header);
        ((Buffer) header).rewind();
        header.getInt();
        // entry count, not used
        IsoTypeReader.readUInt32(header);
        ((Buffer) header).rewind();
        ((Buffer) header).limit(limit);
        // The 8 prefix bytes are already consumed, so the children get the remaining content size.
        super.parse(dataSource, header, contentSize - 8, boxParser);

        getBoxes().size();
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        writableByteChannel.write(this.getHeader());
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Version and flags are written as zero and the count is taken from the list rather than
        // the parsed value.
        IsoTypeWriter.writeUInt32(buffer, 0);
        IsoTypeWriter.writeUInt32(buffer, getBoxes().size());
        ((Buffer) buffer).rewind();
        writableByteChannel.write(buffer);

        writeContainer(writableByteChannel);
    }

    @Override
    protected long getContainerSize() {
        return super.getContainerSize() + 8;
    }
}
