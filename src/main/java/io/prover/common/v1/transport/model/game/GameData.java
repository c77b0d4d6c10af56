package io.prover.common.v1.transport.model.game;

/**
 * One finished game as it is played: the steps done (-1 where the whole code counts) and the time
 * from the first swype step to the end, in milliseconds.
 */
public class GameData {
    public final GameMode gameMode;
    public final int count;
    public final long time;

    public GameData(GameMode gameMode, int count, long time) {
        this.gameMode = gameMode;
        this.count = count;
        this.time = time;
    }
}
