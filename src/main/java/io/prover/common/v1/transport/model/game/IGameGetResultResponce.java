package io.prover.common.v1.transport.model.game;

/**
 * The user's latest and best results in one mode; either is null when the user has not played it.
 */
public interface IGameGetResultResponce {
    IGameResult getPreviousResult();

    IGameResult getBestResult();
}
