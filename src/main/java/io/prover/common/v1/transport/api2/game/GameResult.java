/*
 * Builds an immutable game result from a server JSON object and exposes it through IGameResult.
 * The constructor reads every field once, and the getters only return the stored values, with the
 * world and country places widened to long.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GameResult implements IGameResult {

    private final GameMode gameMode;
    private final float time;
    private final int score;
    private final int placeInWorld;
    private final int placeInCountry;
    private final String countryCode;
    private final boolean usersBestResult;

    /**
     * Keys read with get* are required and throw JSONException when absent. A missing score
     * defaults to 0, and a missing place in world or country defaults to Integer.MAX_VALUE.
     */
    public GameResult(JSONObject gameResult) throws JSONException {
        this.score = gameResult.optInt("score", 0);
        // Milliseconds become fractional seconds, so 1500 gives 1.5f.
        this.time = gameResult.getLong("timeMilliseconds") / 1000f;
        this.gameMode = parseGameMode(gameResult.getString("gameType"));
        this.countryCode = gameResult.getString("countryCode");
        this.placeInWorld = gameResult.optInt("placeInWorld", Integer.MAX_VALUE);
        this.placeInCountry = gameResult.optInt("placeInCountry", Integer.MAX_VALUE);
        this.usersBestResult = gameResult.getBoolean("usersBestResult");
    }

    /**
     * The server name with the IncreasingDifficulty suffix maps to
     * InfiniteLengthIncreasingDifficulty. Any unknown name throws, so the whole result fails to
     * parse.
     */
    private static GameMode parseGameMode(String s) throws JSONException {
        switch (s) {
            case "FixLengthSwype":
                return GameMode.FixLengthSwype;
            case "InfiniteLengthSwypeIncreasingDifficulty":
                return GameMode.InfiniteLengthIncreasingDifficulty;

            case "InfiniteLengthSwype":
                return GameMode.InfiniteLengthSwype;
            default:
                throw new JSONException("Failed to parse game mode: " + s);
        }
    }

    @Override
    public long getTotalGames() {
        return 0;
    }

    @Override
    public long getPlaceAmongGames() {
        // The world place is what the interface reports as the place among games.
        return placeInWorld;
    }

    @Override
    public long getPlaceAmongCountry() {
        return placeInCountry;
    }

    @Override
    public GameMode getGameMode() {
        return this.gameMode;
    }

    @Override
    public float getGameTime() {
        return time;
    }

    @Override
    public int getStepCount() {
        // The step count reported is the parsed score.
        return score;
    }

    @Override
    public String getCountryCode() {
        return this.countryCode;
    }

    public boolean isUsersBestResult() {
        return usersBestResult;
    }
}
