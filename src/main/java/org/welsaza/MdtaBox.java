/*
 * Holds a single key string as the whole content of an "mdta" box, parsed lazily on first getKey.
 */
package org.welsaza;

import java.nio.ByteBuffer;

import org.mp4parser.support.AbstractBox;
import org.mp4parser.tools.IsoTypeReader;

public class MdtaBox extends AbstractBox {
    public static final String TYPE = "mdta";

    private String key;

    public MdtaBox() {
        super(TYPE);
    }

    public MdtaBox(String key) {
        super(TYPE);
        this.key = key;
    }

    @Override
    protected long getContentSize() {
        // Sizing and writing both encode with the platform default charset, so the declared size
        // matches the bytes put.
        return key.getBytes().length;
    }

    @Override
    protected void getContent(ByteBuffer bb) {
        bb.put(this.key.getBytes());
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        this.key = IsoTypeReader.readString(content, content.remaining());
    }

    public String getKey() {
        if (!isParsed()) {
            parseDetails();
        }
        return key;
    }

}
