package io.prover.common.v1.transport.model.game;

/**
 * The swype games. Training is played alone; the others send their results to the server.
 */
public enum GameMode {
    Training, FixLengthSwype, InfiniteLengthSwype, InfiniteLengthIncreasingDifficulty;

    /**
     * In these modes a missed swype code fails the game; in the infinite ones it ends it with the
     * steps done so far as the result.
     */
    public boolean isSwypeCodeFailMeansGameFail() {
        return this == Training || this == FixLengthSwype;
    }

    public boolean shouldSendToServer() {
        return this != Training;
    }
}
