package io.prover.common.v1.transport.model.game;

/**
 * The server's reply to a sent game: the game as placed, the user's game before it and best game
 * before it (either null when there was none), and the game data that was sent.
 */
public interface IGameSendResultResponse {
    IGameResult getCurrentResult();

    IGameResult getPreviousResult();

    IGameResult getBestResult();

    GameData getOriginalGameData();

    boolean isNewRecord();
}
