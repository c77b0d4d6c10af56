package io.prover.cameralib.gl.prog;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A GL program linked from a vertex and a fragment shader kept in the assets.
 */
public abstract class GlProgram {
    private static final String TAG = "GlProgram";
    protected int programName;

    /**
     * Loads the program and looks up its locations; needs the GL context current.
     */
    public abstract void load(Context context, int glVersion);

    protected void load(Context context, String vertexAsset, String fragmentAsset) {
        release();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, readAsset(context, vertexAsset), vertexAsset);
        int fragmentShader;
        try {
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, readAsset(context, fragmentAsset), fragmentAsset);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link " + vertexAsset + " + " + fragmentAsset + ": " + log);
        }
        programName = program;
    }

    private static int compile(int type, String source, String name) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile " + name + ": " + log);
        }
        return shader;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readAsset: " + name, e);
            throw new RuntimeException("Missing shader asset " + name, e);
        }
    }

    public abstract void unbind();

    public void release() {
        if (programName != 0) {
            GLES20.glDeleteProgram(programName);
            programName = 0;
        }
    }
}
