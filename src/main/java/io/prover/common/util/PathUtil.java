package io.prover.common.util;

import java.io.File;

public class PathUtil {

    /**
     * The part of the file name after its last dot, without the dot ("clip.mp4" gives "mp4"), or
     * "" when the name has none.
     */
    public static String getFileExt(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
