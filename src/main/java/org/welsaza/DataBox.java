/*
 * Models an MP4 "data" box whose payload is a 4-byte type, a 4-byte locale and UTF-8 text. A box
 * built with a value is marked parsed so getValue returns it directly, while a box read from a
 * file parses its content lazily on first getValue.
 */
package org.welsaza;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.mp4parser.support.AbstractBox;
import org.mp4parser.tools.IsoTypeReader;

public class DataBox extends AbstractBox {
    public static final String TYPE = "data";

    private String data;
    private int type;
    private int locale;

    /**
     * Set by both value-setting paths so a box built in memory is never sent through lazy parsing.
     */
    boolean isParsed = false;

    public DataBox() {
        super(TYPE);
    }

    public DataBox(int locale, String data) {
        super(TYPE);
        // Type 1 is written for every value set through this class.
        this.type = 1;
        this.locale = locale;
        this.data = data;

        isParsed = true;
    }

    public void setData(int locale, String data) {
        this.type = 1;
        this.locale = locale;
        this.data = data;

        isParsed = true;
    }

    @Override
    public boolean isParsed() {
        return this.isParsed || super.isParsed();
    }

    @Override
    protected long getContentSize() {
        // The two 4-byte integers plus the UTF-8 text bytes, so "abc" gives 11.
        return 8 + this.data.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    protected void getContent(ByteBuffer bb) {
        bb.putInt(this.type);
        bb.putInt(this.locale);

        bb.put(this.data.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        // Values above the int range wrap to negative after the cast.
        this.type = (int) IsoTypeReader.readUInt32(content);
        this.locale = (int) IsoTypeReader.readUInt32(content);
        this.data = IsoTypeReader.readString(content, content.remaining());
        isParsed = true;
    }

    public String getValue() {
        if (!isParsed) {
            parseDetails();
        }
        return data;
    }

}
