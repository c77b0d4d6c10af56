/*
 * Reads the "previous" and "best" objects of the server's reply into GameResult objects, leaving
 * null for each one that is absent. Its static result helper is also used by
 * GameSendResultResponse.
 */
package io.prover.common.v1.transport.api2.game.response;

import io.prover.common.v1.transport.api2.game.GameResult;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"previous": GameResult, "best": GameResult}; a key is missing when the user has no such game.
 */
public class GameGetResultResponse implements IGameGetResultResponce {
    private final IGameResult previousResult;
    private final IGameResult bestResult;

    public GameGetResultResponse(JSONObject json) throws JSONException {
        previousResult = result(json, "previous");
        bestResult = result(json, "best");
    }

    static IGameResult result(JSONObject json, String key) throws JSONException {
        // optJSONObject gives null both for a missing key and for a value that is not an object,
        // so either case yields a null result rather than an exception.
        JSONObject result = json.optJSONObject(key);
        return result == null ? null : new GameResult(result);
    }

    @Override
    public IGameResult getPreviousResult() {
        return previousResult;
    }

    @Override
    public IGameResult getBestResult() {
        return bestResult;
    }
}
