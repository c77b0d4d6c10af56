/*
 * Lists every camera-screen hint with fixed settings and turns one into a Hint for each showing.
 * Each constant's arguments follow the constructor order: slots, message string, drawable (0 for
 * none), start delay, text timeout, image timeout and minify delay in milliseconds, then whether
 * it can be swyped off. object() copies these into a new Hint, which adds its own fixed animation
 * and minimum-visible times.
 */
package io.prover.swypeid.viewholder.hints;

import io.prover.swypeid.R;

/**
 * Every hint the camera screen shows. Slots: 1 bottom (steady), 2 center (timed), 6 center then
 * top (steady: it moves to the top after minifyDelay and frees the center).
 */
public enum Hints {
    /**
     * Centre slot 2, text for 3000 ms and image for 2000 ms, with no start delay and no minify.
     */
    FileHashAddedToBlockchain(2, R.string.hint_fileHashAddedToBlockchain, R.drawable.ic_prover_done, 0, 3000, 2000, 0, false),
    SwitchingCamera(2, R.string.hint_switchingCamera, 0, 0, 1500, 0, 0, false),
    /**
     * Only this constant and MakeCircularText set canSwypeOff to true.
     */
    VideoNotConfirmed(1, R.string.hint_videoNotConfirmed, 0, 0, 0, 0, 0, true),
    /**
     * Slots 6 with minifyDelay 3000: shown in the centre with its image, then moved to the top
     * after 3 s. Only this constant and DoSwypeStep take 6 slots.
     */
    MakeCircular(6, R.string.hint_makeCircular, R.drawable.ic_hint_circle, 0, 0, 0, 3000, false),
    MakeCircularText(1, R.string.hint_makeCircularText, 0, 0, 0, 0, 0, true),
    SwypeCodeFailed(2, R.string.hint_swypeCodeFailed, R.drawable.ic_error, 0, 3000, 2000, 0, false),
    SwypeCodeFailedNoHint(2, R.string.hint_swypeCodeFailed, 0, 0, 2000, 0, 0, false),
    AllDone(2, R.string.hint_allDone, R.drawable.ic_prover_done, 0, 2500, 2000, 0, false),
    /**
     * Starts 300 ms late and moves to the top after 2000 ms; it has no image, so only its text
     * moves.
     */
    DoSwypeStep(6, R.string.hint_doSwypeStep, 0, 300, 0, 0, 2000, false),
    LowContrast(1, R.string.hint_lowContrast, 0, 0, 0, 0, 0, false),
    CalculatingVideoHash(2, R.string.hint_calculatingVideoHash, 0, 0, 2000, 0, 0, false),
    VideoHashPosted(2, R.string.hint_videoHashPosted, 0, 0, 2500, 0, 0, false),
    NoMoney(2, R.string.hint_noMoney, 0, 0, 5000, 0, 0, false),
    ErrorPostingHash(2, R.string.hint_errorPostingHash, R.drawable.ic_error, 0, 3000, 2000, 0, false);

    /**
     * Copied unchanged into every Hint that object() builds.
     */
    private final int slots;
    private final int messageId;
    private final int drawableId;
    private final long startDelay;
    private final long textTimeout;
    private final long imageTimeout;
    private final long minifyDelay;
    private final boolean canSwypeOff;

    Hints(int slots, int messageId, int drawableId, long startDelay, long textTimeout, long imageTimeout,
          long minifyDelay, boolean canSwypeOff) {
        this.slots = slots;
        this.messageId = messageId;
        this.drawableId = drawableId;
        this.startDelay = startDelay;
        this.textTimeout = textTimeout;
        this.imageTimeout = imageTimeout;
        this.minifyDelay = minifyDelay;
        this.canSwypeOff = canSwypeOff;
    }

    /**
     * A new showing of this hint.
     */
    public Hint object() {
        // Builds a fresh object on each call, so two showings of the same hint are separate Hints
        // even when their fields are equal.
        return new Hint(this, slots, messageId, drawableId, startDelay, textTimeout, imageTimeout, minifyDelay, canSwypeOff);
    }
}
