/*
 * Asks the server, with the session, for the user's results in a game mode, keyed by the mode's
 * server name. gameType is shared with SendGameResultRequest, so sending and reading use the same
 * names, and the JSON reply is wrapped in a GameGetResultResponse.
 */
package io.prover.common.v1.transport.api2.game.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.game.response.GameGetResultResponse;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's latest and best results in a game mode, with their places.
 */
public class GetGameResultRequest extends ProverApi2Request<IGameGetResultResponce> {
    public GetGameResultRequest(OkHttpClient httpClient, Session session, GameMode gameMode, INetworkRequestListener<? super IGameGetResultResponce> listener) {
        super(httpClient, session, RequestType.Get, "/game/Game/Result", listener);
        // gameType runs inside the constructor, so a mode it rejects fails when the request is
        // built, before it can be executed.
        addParameter("gameType", gameType(gameMode));
    }

    /**
     * The server's name of a mode, as GameResult reads it back; Training has none.
     */
    static String gameType(GameMode gameMode) {
        // Two modes are sent under their enum names. InfiniteLengthIncreasingDifficulty is sent as
        // "InfiniteLengthSwypeIncreasingDifficulty", so renaming that constant does not change
        // what the server receives. Any other mode throws.
        switch (gameMode) {
            case FixLengthSwype:
            case InfiniteLengthSwype:
                return gameMode.name();
            case InfiniteLengthIncreasingDifficulty:
                return "InfiniteLengthSwypeIncreasingDifficulty";
            default:
                throw new IllegalArgumentException("No server game type for " + gameMode);
        }
    }

    @Override
    protected IGameGetResultResponce parse(String body, int code) throws IOException, JSONException {
        return new GameGetResultResponse(new JSONObject(body));
    }
}
