/*
 * Dims the camera preview by game state through the mission's state listener: alpha 0.15 while a
 * mode is chosen or after a finished code, and 0.35 while waiting for a code or a circle. Other
 * states keep the last value.
 */
package io.prover.swypeid.game.model;

import io.prover.swypeid.game.model.GameMission.GameState;

public class GameCameraFader {

	private final GameMission mission;

	public GameCameraFader(GameMission mission) {
		this.mission = mission;

		mission.onGameStateChanged.add(this::onGameStateChanged);
	}

	private void onGameStateChanged(int currentState, int arg) {
		switch (currentState) {
			case GameState.WAIT_GAME_MODE:
				mission.camera.setCameraBackgroundColor(0xFF232833);
				mission.camera.setCameraAlpha(0.15f);
				break;
			case GameState.WAIT_FOR_CODE:
				mission.camera.setCameraAlpha(0.35f);
				break;
			case GameState.WAIT_FOR_CIRCLE:
				mission.camera.setCameraAlpha(0.35f);
				break;
			case GameState.FINISHED_SWYPE_CODE:
				mission.camera.setCameraAlpha(0.15f);
				break;
		}
	}
}
