/*
 * Holds the uniform values for AAFadedPolylineProgram: an MVP matrix, a three-value visibility
 * threshold, a fade pair and start and end colors. The aspect, translate and Z setters store their
 * inputs and rebuild the matrix through fillMatrix. bind uploads each value whose location is
 * known. Values reach GL only inside bind, so a change made after binding needs another bind to
 * take effect.
 */
package io.prover.cameralib.gl.lines;

import android.opengl.GLES20;
import android.opengl.Matrix;

import io.prover.cameralib.gl.lib.GlUtil;

public class AAFadedPolylineProgramParameters {
    /**
     * Identity until a setter calls fillMatrix.
     */
    public final float[] mvpMatrix=new float[16];
    private float[] visibilityThreshold=new float[]{0.1f,0.5f,0.9f};
    private float[] fade=new float[]{0.0f,2.0f};

    private float scaleX=1;
    private float scaleY=1;
    private float trX=0;
    private float trY=0;
    private float trZ=0f;
    private float[] colorStart=GlUtil.floatColor4fv(0xFF00FF00);
    private float[] colorEnd=GlUtil.floatColor4fv(0x0000FF00);

    public AAFadedPolylineProgramParameters (){
        Matrix.setIdentityM(mvpMatrix,0);
    }

    public void setVisibilityThreshold(float[] visibilityThreshold) {
        // Keeps the caller's array itself, so later edits to it show up on the next bind; bind
        // sends three floats, so it needs at least three.
        this.visibilityThreshold = visibilityThreshold;
    }

    public void bind(AAFadedPolylineProgram prog){
        GlUtil.checkGlError("bind p0",false);
        if (prog.visibilityThresholdLocation!=-1) {
            GLES20.glUniform3fv(prog.visibilityThresholdLocation, 1, visibilityThreshold, 0);
        }
        GlUtil.checkGlError("bind p1",false);
        if (prog.mvpMatrixLocation!=-1) {
            GLES20.glUniformMatrix4fv(prog.mvpMatrixLocation, 1, false, mvpMatrix, 0);
        }
        if (prog.uFadeLocation!=-1) {
            GLES20.glUniform2fv(prog.uFadeLocation, 1, fade, 0);
        }
        if (prog.uColorStartLocation!=-1) {
            GLES20.glUniform4fv(prog.uColorStartLocation, 1, colorStart, 0);
        }
        if (prog.uColorEndLocation!=-1) {
            GLES20.glUniform4fv(prog.uColorEndLocation, 1, colorEnd, 0);
        }
        GlUtil.checkGlError("bind p3",false);
    }

    public void setScreenAspectRatio(float ar, float scale) {

        scaleX = 1.0f;
        scaleY = 1.0f;

        // Shrinks the longer axis: ar 2 gives scaleX 0.5 and scaleY 1, while ar 0.5 gives scaleX 1
        // and scaleY 0.5; both are then multiplied by scale.
        if (ar > 1)
            scaleX = 1.0f / ar;
        else
            scaleY = ar;

        scaleX*=scale;
        scaleY*=scale;

        fillMatrix();

    }

    public void setTranslate(float trX,float trY){
        this.trX=trX;
        this.trY=trY;
        fillMatrix();
    }
    public void setTranslateZ(float trZ){
        this.trZ=trZ;
        fillMatrix();
    }

    private void fillMatrix(){
        // scaleM and translateM multiply on the right, so each vertex is first translated, then
        // scaled, then mapped by the orthographic box whose near and far planes move with trZ.
        Matrix.orthoM(mvpMatrix, 0, -1, 1, -1, 1, 2 + trZ, -2 + trZ);
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1f);
        Matrix.translateM(mvpMatrix, 0, trX, trY, trZ);
    }

    /**
     * Only stored; the new values are sent on the next bind.
     */
    public void setFade(float fadeVisible,float fadeAll){
        this.fade[0]=fadeVisible;
        this.fade[1]=fadeAll;
    }
    /**
     * Packs colorStart as ARGB; for example {1, 0.5, 0, 1} gives r 255, g 128 (127.5 rounds up), b
     * 0 and a 255, which is 0xFFFF8000. Alpha defaults to 255 for a three-component array.
     */
    public int getIntColor(){
        int r=Math.round(colorStart[0]*255);
        int g=Math.round(colorStart[1]*255);
        int b=Math.round(colorStart[2]*255);
        int a=255;
        if (colorStart.length>3){
            a=Math.round(colorStart[3]*255);
        }
        return (a<<24) | (r<<16) | (g<<8) | b;
    }
    /**
     * Both ends use the same RGB, but alpha is 1 at the start and 0 at the end, so the line fades
     * to transparent.
     */
    public void setColor(int color) {
        this.colorStart=GlUtil.floatColor4fv(color);
        this.colorEnd=GlUtil.floatColor4fv(color);
        this.colorStart[3]=1f;
        this.colorEnd[3]=0f;
    }
    /**
     * The strength arguments replace the alpha of each color.
     */
    public void setGradientColor(int colorStart,int colorEnd,float strengthStart,float strengthEnd) {
        this.colorStart=GlUtil.floatColor4fv(colorStart);
        this.colorEnd=GlUtil.floatColor4fv(colorEnd);
        this.colorStart[3]=strengthStart;
        this.colorEnd[3]=strengthEnd;
    }
}
