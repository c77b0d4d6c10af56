/*
 * Posts a finished game's mode, score, time, country and optional geotag, then parses the reply
 * together with the game that was sent. The data is kept in a field so that the response can carry
 * it back to whoever handles the result.
 */
package io.prover.common.v1.transport.api2.game.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.game.response.GameSendResultResponse;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a finished game; the server places it in the world and in the country of the device's
 * locale, and answers with the user's previous and best games before it.
 */
public class SendGameResultRequest extends ProverApi2Request<IGameSendResultResponse> {
    private final GameData gameData;

    public SendGameResultRequest(OkHttpClient httpClient, Session session, GameData gameData, GeoTag geoTag, INetworkRequestListener<? super IGameSendResultResponse> listener) {
        super(httpClient, session, RequestType.Post, "/game/Game/Result", listener);
        this.gameData = gameData;
        // Throws IllegalArgumentException for a mode with no server name, so such a game is never
        // sent.
        addParameter("gameType", GetGameResultRequest.gameType(gameData.gameMode));
        // The score is the game's count and the time is in milliseconds, both sent as decimal
        // strings.
        addParameter("score", String.valueOf(gameData.count));
        addParameter("timeMilliseconds", String.valueOf(gameData.time));
        // Taken from the device's default locale when the request is built, not from the geotag.
        addParameter("countryCode", Locale.getDefault().getCountry());
        addParameter("geoTag", geoTag == null ? null : geoTag.toJsonServerString());
    }

    @Override
    protected IGameSendResultResponse parse(String body, int code) throws IOException, JSONException {
        return new GameSendResultResponse(gameData, new JSONObject(body));
    }
}
