/*
 * Shared game constants; as interface fields they are implicitly public static final and can be
 * read as GameSettings.NAME from anywhere.
 */
package io.prover.swypeid.game;

public interface GameSettings {
    String TAG = "proverGame";
    boolean MAKE_GAME_EASIER = false;
    int MAX_CHAIN_LENGTH = 3;
    int DEF_GAME_LENGTH = 8;
    boolean LOG_GAME_STATE = false;
    boolean ALLOW_CHANGE_ORIENTATION = false;
    int MIN_TIME_TO_SEND = 20 * 1000;
    double FAST_INFINITE_SWYPE_FACTOR = 0.98;
    int INFINITE_SWYPE_STEP_DURATION = 2000;
}
