/*
 * Builds the game's root model: create makes a geo model, hands it to a new GameMission, and
 * passes that mission's transport and accounting to the parent. The model is then registered as an
 * observer of the owner's lifecycle. Network request errors are forwarded to the mission's general
 * error listener without further handling.
 */
package io.prover.swypeid.game.model;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import io.prover.common.model.RootModel;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.swypeid.PermissionManager;
import io.prover.swypeid.model.GeoModel;

public class GameRootModel extends RootModel<GameTransport, GameMission, GameAccounting> {

    private GameRootModel(Activity ctx, GameMission mission) {
        super(ctx, mission.gameTransport, mission, mission.gameAccounting);
    }

    public static GameRootModel create(Activity ctx, LifecycleOwner lifecycleOwner) {

        GeoModel geoModel = new GeoModel(new PermissionManager(ctx));

        GameMission mission = new GameMission(ctx, lifecycleOwner, geoModel);

        GameRootModel gameRootModel = new GameRootModel(ctx, mission);
        lifecycleOwner.getLifecycle().addObserver(gameRootModel);

        return gameRootModel;
    }

    @Override
    protected void onNetworkRequestError(NetworkRequest request, Exception e) {
        mission.generalErrorListener.postNotifyEvent(e, request, false);
    }
}
