/*
 * Limits an Android text field to a maximum number of bytes in the given charset. filter measures
 * the text that remains outside the range being replaced and then the incoming text. It accepts
 * the input unchanged when both fit, and rejects it when the remaining text already fills the
 * limit. Otherwise it cuts the incoming bytes down through subString and findLastBytePos, so that
 * no multi-byte character is split.
 */
package io.prover.common.v1.utils;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.nio.charset.Charset;

public class ByteLengthFilter implements InputFilter {

    //由于这个过滤器会使用两次，添加变量避免多次创建相同对象
    SpannableStringBuilder builder = new SpannableStringBuilder();

    private final int mMax;
    private final Charset charset;

    public ByteLengthFilter(int max, Charset charset) {
        mMax = max;
        this.charset = charset;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        //获取原字符串总字节数
        builder.replace(0, builder.length(), "");
        builder.append(dest, 0, dstart);
        if (dend < dest.length()) {
            builder.append(dest, dend, dest.length());
        }
        // The range dest[dstart, dend) is left out, so replacing text is measured as if the old
        // part were already gone.
        int destStringBytesLength = builder.toString().getBytes(charset).length;

        //获取新输入字符串总字节数
        builder.replace(0, builder.length(), "");
        builder.append(source, start, end);

        byte[] buff = builder.toString().getBytes(charset);
        int sourceByteLength = buff.length;
        //数据没有超过最大限制
        if ((destStringBytesLength + sourceByteLength) <= mMax) {
            return null;
        }
        if (destStringBytesLength >= mMax) {
            return "";
        }

        //寻找UTF-8编码边界
        return subString(buff, mMax - destStringBytesLength);
    }

    private String subString(byte[] sourceBuff, int maxBytes) {
        int lastPos = findLastBytePos(sourceBuff, maxBytes - 1);
        if (lastPos < 0) {
            //截取没有内容
            return "";
        } else {
            return new String(sourceBuff, 0, lastPos + 1, charset);
        }
    }

    /**
     * Returns the index of the last byte to keep, so that bytes 0 to that index form whole
     * characters, or -1 when none fit. Example: "aé" is 61 C3 A9; with find 1, the byte at 1 is a
     * two-byte lead whose tail would sit at 2, past find, so it returns 0 and only "a" is kept.
     */
    private int findLastBytePos(byte[] sourceBuff, int find) {
        find = Math.min(sourceBuff.length - 1, find);
        int startPos = find;

        //找到非 10xxxxxx
        while (startPos > 0) {
            // The bit tests follow the UTF-8 layout, where continuation bytes start with 10;
            // stepping back over them reaches the lead byte of the character that spans find.
            if ((sourceBuff[startPos] & 0xC0) != 0x80) {
                break;
            }
            startPos--;
        }

        if ((sourceBuff[startPos] & 0xC0) == 0x80) {
            //find 也是 10xxxxxx
            return -1;
        }

        if ((sourceBuff[startPos] & 0x80) == 0) {
            //ASCII
            return startPos;
        } else if ((sourceBuff[startPos] & 0x20) == 0)// 110xxxxx
        {
            if (startPos + 1 <= find) {
                return startPos + 1;
            } else {
                return startPos - 1;
            }
        } else if ((sourceBuff[startPos] & 0x10) == 0) {
            //1110xxxx
            if (startPos + 2 <= find) {
                return startPos + 2;
            } else {
                return startPos - 1;
            }
        } else {
            //11110xxx
            if (startPos + 3 <= find) {
                return startPos + 3;
            } else {
                return startPos - 1;
            }
        }
    }

}
