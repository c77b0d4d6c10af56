/*
 * Writes a keys box holding two mdta keys and an ilst box holding two data values into one byte
 * stream, then parses both back. The parser maps each box type to its class. The test checks that
 * the stream length matches the sizes the boxes report, and that each key and value comes back in
 * the order it was written.
 */
package org.welsaza;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.AbstractBoxParser;
import org.mp4parser.BoxParser;
import org.mp4parser.ParsableBox;
import org.mp4parser.boxes.UnknownBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The keys / ilst / data metadata boxes read back what they write. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetadataBoxesTest {

    /**
     * Maps the four metadata type codes to their box classes, so parseBox builds real KeysBox,
     * IlstBox, MdtaBox and DataBox objects; any other type becomes an UnknownBox, and the casts
     * below would then fail.
     */
    private final BoxParser parser = new AbstractBoxParser() {
        @Override
        public ParsableBox createBox(String type, byte[] userType, String parent) {
            switch (type) {
                case KeysBox.TYPE: return new KeysBox();
                case IlstBox.TYPE: return new IlstBox();
                case MdtaBox.TYPE: return new MdtaBox();
                case DataBox.TYPE: return new DataBox();
                default: return new UnknownBox(type);
            }
        }
    };

    @Test
    public void keysAndValuesRoundTrip() throws Exception {
        KeysBox keys = new KeysBox();
        keys.setBoxes(Arrays.asList(new MdtaBox("com.apple.quicktime.location.ISO6709"), new MdtaBox("com.apple.quicktime.make")));
        IlstBox ilst = new IlstBox();
        ilst.setBoxes(Arrays.asList(new DataBox(0, "+52.5200+013.4050/"), new DataBox(0, "Example Phone")));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableByteChannel channel = Channels.newChannel(out);
        keys.getBox(channel);
        ilst.getBox(channel);
        // Each box must write exactly the size it reports; otherwise the second parse would start
        // at the wrong byte.
        assertEquals(keys.getSize() + ilst.getSize(), out.size());

        ReadableByteChannel in = Channels.newChannel(new ByteArrayInputStream(out.toByteArray()));
        // Both boxes come from one channel in order, each parse leaving it at the start of the
        // next box; "meta" is the parent argument, which this createBox ignores.
        KeysBox keysRead = (KeysBox) parser.parseBox(in, "meta");
        IlstBox ilstRead = (IlstBox) parser.parseBox(in, "meta");

        // Checking indexes 0 and 1 separately requires the round trip to keep each box's children
        // in the order written.
        assertEquals(2, keysRead.getBoxes().size());
        assertEquals("com.apple.quicktime.location.ISO6709", ((MdtaBox) keysRead.getBoxes().get(0)).getKey());
        assertEquals("com.apple.quicktime.make", ((MdtaBox) keysRead.getBoxes().get(1)).getKey());
        assertEquals(2, ilstRead.getBoxes().size());
        assertEquals("+52.5200+013.4050/", ((DataBox) ilstRead.getBoxes().get(0)).getValue());
        assertEquals("Example Phone", ((DataBox) ilstRead.getBoxes().get(1)).getValue());
    }
}
