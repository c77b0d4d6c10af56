/*
 * Keeps the latest game results for each game mode, fed by the responses the transport reports as
 * done. Each send-result or get-result response is wrapped in a GameResults, stored in a slot
 * indexed by its mode's ordinal, and announced to listeners on the main thread. loadResults only
 * starts a request; the cache fills later, when the response comes back through the listener
 * registered in the constructor.
 */
package io.prover.swypeid.game.model;

import android.os.Handler;
import android.os.Looper;

import io.prover.common.model.ListenerList1;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameResult;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

public class GameStatsCache {

    private final GameTransport transport;

    public final ListenerList1<OnGotLatestGameStats, GameResults> resultUpdated = new ListenerList1<>(new Handler(Looper.getMainLooper()),
            OnGotLatestGameStats::onGotGameResult);

    /**
     * One slot per GameMode value, indexed by ordinal; a slot stays null until a result for that
     * mode arrives.
     */
    private final GameResults[] resultsCache = new GameResults[GameMode.values().length];

    public GameStatsCache(GameTransport transport) {
        this.transport = transport;

        transport.onNetworkRequestDoneListener.add(this::onNetworkRequestDone);
    }

    private void onNetworkRequestDone(NetworkRequest request, Object o) {
        if (o instanceof IGameSendResultResponse) {
            IGameSendResultResponse responce = (IGameSendResultResponse) o;
            set(new GameResults(responce));
        } else if (o instanceof IGameGetResultResponce) {
            IGameGetResultResponce responce = (IGameGetResultResponce) o;
            // Get-result responses without a previous result are skipped, because that GameResults
            // constructor reads the mode from the previous result and would throw on null.
            if (responce.getPreviousResult()!=null) {
                set(new GameResults(responce));
            }
        }
    }

    private void set(GameResults gameResults) {
        // A later result for the same mode overwrites the earlier one before listeners are told.
        int index = gameResults.mode.ordinal();
        resultsCache[index] = gameResults;
        resultUpdated.postNotifyEvent(gameResults);
    }

    public GameResults getCurrentResults(GameMode gameMode) {
        // Returns null for a mode that has no result yet.
        return resultsCache[gameMode.ordinal()];
    }

    public void loadResults(GameMode gameMode) {
        transport.loadResults(gameMode);
    }

    public interface OnGotLatestGameStats {
        void onGotGameResult(GameResults gameResults);
    }

    public static class GameResults {
        public final IGameResult current;
        public final IGameResult previous;
        public final IGameResult best;
        public final GameMode mode;
        public final GameData originalGameData;
        public final boolean isNewRecord;


        public GameResults(IGameSendResultResponse responce) {
            current = responce.getCurrentResult();
            previous = responce.getPreviousResult();
            best = responce.getBestResult();

            mode = current.getGameMode();

            originalGameData = responce.getOriginalGameData();

            isNewRecord = responce.isNewRecord();
        }

        /**
         * Here the server's previous result serves as current, so there is no game data to keep
         * and no record flag to report.
         */
        public GameResults(IGameGetResultResponce responce) {
            current = responce.getPreviousResult();
            previous = null; //There is only one result here
            best = responce.getBestResult();

            mode = current.getGameMode();

            originalGameData = null;

            isNewRecord = false;
        }
    }
}
