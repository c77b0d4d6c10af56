/*
 * Reads the reply to a sent game: its current, previous and best results and the newRecord flag,
 * alongside the GameData that was sent. current and newRecord are required, while previous and
 * best may be null.
 */
package io.prover.common.v1.transport.api2.game.response;

import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.IGameResult;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"current": GameResult, "previous": GameResult, "best": GameResult, "newRecord": boolean}:
 * previous and best are the user's games before this one, missing when there were none.
 */
public class GameSendResultResponse implements IGameSendResultResponse {
    private final GameData originalGameData;
    private final IGameResult currentResult;
    private final IGameResult previousResult;
    private final IGameResult bestResult;
    private final boolean newRecord;

    public GameSendResultResponse(GameData originalGameData, JSONObject json) throws JSONException {
        this.originalGameData = originalGameData;
        currentResult = GameGetResultResponse.result(json, "current");
        // A reply without a current result is rejected by throwing, so parse fails instead of
        // handing back a response whose current result is null.
        if (currentResult == null) {
            throw new JSONException("No current result");
        }
        previousResult = GameGetResultResponse.result(json, "previous");
        bestResult = GameGetResultResponse.result(json, "best");
        // getBoolean also throws when "newRecord" is missing or is not a boolean.
        newRecord = json.getBoolean("newRecord");
    }

    @Override
    public IGameResult getCurrentResult() {
        return currentResult;
    }

    @Override
    public IGameResult getPreviousResult() {
        return previousResult;
    }

    @Override
    public IGameResult getBestResult() {
        return bestResult;
    }

    @Override
    public GameData getOriginalGameData() {
        return originalGameData;
    }

    @Override
    public boolean isNewRecord() {
        return newRecord;
    }
}
