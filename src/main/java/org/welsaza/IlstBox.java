/*
 * Reads and writes an "ilst" container in which each child box sits inside an 8-byte entry header
 * holding the entry's total size and a key index. Parsing collects children into a SparseArray
 * keyed by that index and then stores them in ascending key order. Writing drops the stored keys
 * and numbers the entries 1, 2, 3 in list order, so any gaps or ordering in the source indexes are
 * not kept. getContainerSize adds the 8 bytes per entry that getBox writes.
 */
package org.welsaza;

import android.util.SparseArray;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.Box;
import org.mp4parser.BoxParser;
import org.mp4parser.support.AbstractContainerBox;
import org.mp4parser.tools.IsoTypeReader;
import org.mp4parser.tools.IsoTypeWriter;

public class IlstBox extends AbstractContainerBox {
    /**
     * Scratch buffer that getBox reuses for each entry header; inside parse the parameter of the
     * same name is used instead.
     */
    private ByteBuffer header = ByteBuffer.allocate(8);


    public static final String TYPE = "ilst";

    public IlstBox() {
        super(TYPE);
    }

    /**
     * Returns values in ascending key order, and null for a null array.
     */
    public static <C> List<C> asList(SparseArray<C> sparseArray) {
        if (sparseArray == null) return null;
        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++)
            arrayList.add(sparseArray.valueAt(i));
        return arrayList;
    }
    @Override
    protected long getContainerSize() {
        List<Box> boxes = getBoxes();
        // Each child gains an 8-byte entry header on output, so three children add 24 bytes.
        return super.getContainerSize() + (boxes.size() * 8);
    }
    @Override
    public void parse(ReadableByteChannel dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {

        SparseArray<Box> boxes = new SparseArray<>();
        long left = 0;
        while (contentSize < 0 || left < contentSize) {
            // read next box

            try {
                ((Buffer) header).rewind().limit(8);
                // A short read of the entry header ends parsing without error.
                if (8 == dataSource.read(header)) {
                    ((Buffer) header).rewind();
                    long size = IsoTypeReader.readUInt32(header);
                    int type = (int)IsoTypeReader.readUInt32(header);
                    // The key index read from the entry header decides where the child lands;
                    // SparseArray.append replaces an earlier box with the same key.
                    Box box = boxParser.parseBox(dataSource, getType());
                    boxes.append(type, box);
                    left += 8 + box.getSize();

                    // skip whatever follows the child box inside this entry
                    long toSkip = size - box.getSize() - 8;
                    while (toSkip > 0) {
                        ((Buffer) header).rewind();
                        ((Buffer) header).limit(Math.min(header.capacity(), (int) toSkip));

                        int read = dataSource.read(header);
                        left += read;
                        toSkip -= read;

                        // A partial read means the stream ran dry, so skipping stops early.
                        if (read < header.limit()) {
                            break;
                        }
                    }
                } else {
                    break;
                }
            } catch (EOFException e) {
                if (contentSize < 0) {
                    // unbounded content: end of stream ends parsing
                    break;
                } else {
                    throw e;
                }
            }
        }
        setBoxes(asList(boxes));
    }
    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        writableByteChannel.write(this.getHeader());
        final List<Box> boxes = this.getBoxes();
        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            // Entry length covers the child plus this 8-byte header.
            int len = (int) (box.getSize() + 8);
            ((Buffer) header).rewind().limit(8);
            IsoTypeWriter.writeUInt32(header, len);
            IsoTypeWriter.writeUInt32(header, i+1);
            ((Buffer) header).rewind();
            writableByteChannel.write(header);
            box.getBox(writableByteChannel);
        }
    }
}
