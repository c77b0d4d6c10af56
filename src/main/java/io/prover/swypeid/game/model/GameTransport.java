/*
 * Adds the game's two network calls to the base transport: fetching results for a mode and sending
 * a finished game's data with a geo tag. Both report to the shared networkListener, so their
 * outcomes arrive through the base class's listener path.
 */
package io.prover.swypeid.game.model;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.TransportV1;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;

public class GameTransport extends TransportV1 {

    public GameTransport(Context context, LifecycleOwner lifecycleOwner) {
        super(context, lifecycleOwner);
    }

    public void loadResults(GameMode gameMode) {
        transport.getGameResult(gameMode, networkListener);
    }

    public void sendGameResults(GameData gameData, GeoTag geoTag) {
        transport.sendGameResult(gameData, geoTag, networkListener);
    }
}
