/*
 * One placed game result: mode, step count, time, country code, total games and its place among
 * games and in its country.
 */
package io.prover.common.v1.transport.model.game;

public interface IGameResult {
    long getTotalGames();

    long getPlaceAmongGames();

    long getPlaceAmongCountry();

    GameMode getGameMode();

    /**
     * Seconds
     */
    float getGameTime();

    int getStepCount();

    String getCountryCode();
}
