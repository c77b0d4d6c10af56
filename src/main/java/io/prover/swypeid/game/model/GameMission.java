/*
 * Runs one swype-drawing game on top of SwypeIdMission. It turns mission readiness and detector
 * state changes into its own GameState. It takes or generates a swype code, gives it to the
 * detector, and grows endless codes one step at a time. When a run ends, it builds a GameData
 * result, posts it to listeners and may send it to the server. Each state change applies its
 * camera side effects and then posts a notification that GameCameraFader and other listeners react
 * to.
 */
package io.prover.swypeid.game.model;

import android.app.Activity;

import androidx.annotation.IntDef;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.Size;
import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2Int;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.transport.model.IGeotagProvider;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.swypeid.detector.DetectionStateChange;
import io.prover.swypeid.model.ISwypeCode;
import io.prover.swypeid.model.SwypeIdMission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class GameMission extends SwypeIdMission implements LifecycleObserver {

	public interface OnGameStateChangedListener { void onGameStateChanged(int currentState, int prevState); }
	public interface OnGameFinishedListener { void onGameFinished(GameData gameData); }

	/**
	 * Declared before cameraFader, whose constructor registers on this list during field
	 * initialization.
	 */
	public final ListenerList2Int<OnGameStateChangedListener> onGameStateChanged
			= new ListenerList2Int<>(mainHandler, OnGameStateChangedListener::onGameStateChanged);

	public final ListenerList1<OnGameFinishedListener, GameData> onGameFinished
			= new ListenerList1<>(mainHandler, OnGameFinishedListener::onGameFinished);

	@Retention(RetentionPolicy.SOURCE)
	@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.METHOD, ElementType.PARAMETER})
	@IntDef({
			GameState.NOT_READY,
			GameState.WAIT_GAME_MODE,
			GameState.WAIT_FOR_CODE,
			GameState.WAIT_FOR_CIRCLE,
			GameState.GOT_CIRCLE,
			GameState.ENTERING_SWYPE_CODE,
			GameState.FINISHED_SWYPE_CODE,
			GameState.FAILED_SWYPE_CODE
	})
	public @interface GameState {
		int NOT_READY = 0;
		int WAIT_GAME_MODE = 1;
		int WAIT_FOR_CODE = 2;
		int WAIT_FOR_CIRCLE = 3;
		int GOT_CIRCLE = 4;
		int ENTERING_SWYPE_CODE = 5;
		int FINISHED_SWYPE_CODE = 6;
		int FAILED_SWYPE_CODE = 7;
	}

	private int gameState;
	private int restoreToState;

	private GameMode gameMode = null;
	private ISwypeCode gameSwypeCode;
	private int firstSwypeFrameTimestamp;

	/**
	 * The super constructor stores the objects passed to it, so these casts hold.
	 */
	final GameTransport gameTransport = (GameTransport)transport;
	final GameAccounting gameAccounting = (GameAccounting)accounting;
	public final GameStatsCache gameStats = new GameStatsCache(gameTransport);
	private final GameCameraFader cameraFader = new GameCameraFader(this);
	public final UserReferralIdKeeper userReferralIdKeeper = new UserReferralIdKeeper(gameTransport.transport);

	public GameMission(Activity context, LifecycleOwner lifecycleOwner, IGeotagProvider geotagProvider) {
		super(
				context,
				new GameTransport(context, lifecycleOwner),
				new GameAccounting(),
				lifecycleOwner,
				new GamePreferencesModel(context),
				geotagProvider
		);

		detector.latestStateChanged.add(this::onDetectorStateChanged);
		camera.onCaptureSizeChanged.add(this::onCaptureSizeChanged);
		camera.previewStart.add(this::onPreviewStart);

		camera.setAlwaysFadeCamera(true);

		lifecycleOwner.getLifecycle().addObserver(this);
	}

	/**
	 * If a preview restarts mid-game, the run begins again with a fresh code. A finished game
	 * keeps showing its result, and nothing happens before a mode is chosen.
	 */
	private void onPreviewStart(CameraInfo cameraInfo, Size previewSize) {
		if (gameMode == null) {
			return;
		}

		switch (gameState) {
			case GameState.NOT_READY:
			case GameState.WAIT_GAME_MODE:
			case GameState.WAIT_FOR_CODE:
			case GameState.WAIT_FOR_CIRCLE:
			case GameState.GOT_CIRCLE:
			case GameState.ENTERING_SWYPE_CODE:
			case GameState.FAILED_SWYPE_CODE:
				startGame(gameMode, null);
				break;
			case GameState.FINISHED_SWYPE_CODE:
			default:
				break;
		}
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public boolean startGame(GameMode gameMode, ISwypeCode swypeCode) {
		this.gameMode = gameMode;
		this.gameSwypeCode = swypeCode;
		transport.setBeReadyToWork(false);
		accounting.setBeReadyToStart(false);
		accounting.setBeReadyToWork(false);
		detector.resetLatestState();

		// If capture fails, the method returns false but keeps the mode and code. In
		// WAIT_FOR_CODE, setGameState would return early, so the code goes to the detector
		// directly.
		if (camera.startCaptureNoRecording() != null) {
			if (gameState == GameState.WAIT_FOR_CODE) {
				setSwypeCodeToDetector();
			} else {
				setGameState(GameState.WAIT_FOR_CODE);
			}
			return true;
		}
		return false;
	}

	private GameSwypeCode generateSwypeCode(GameMode gameMode) {
		// Training and fixed length share one construction; the endless modes differ only in the
		// step duration maker.
		switch (gameMode) {
			case Training:
			case FixLengthSwype:
				return new GameSwypeCode(8, 3, null);
			case InfiniteLengthSwype:
				return new GameSwypeCode(2, 3, new InfiniteSwypeStepDurationMaker());
			case InfiniteLengthIncreasingDifficulty:
				return new GameSwypeCode(2, 3, new InfiniteFastSwypeStepDurationMaker());
		}

		throw new IllegalArgumentException("Not implemented for: " + gameMode);
	}

	private void onCaptureSizeChanged(Size videoSize, Size aspectRatio) {
		if (gameSwypeCode != null) {
			detector.setSwypeCode(gameSwypeCode, gameSwypeCode, 0);
		}
	}

	@Override
	protected void onChangeState(int prevState, int state) {
		super.onChangeState(prevState, state);
		switch (state) {
			case STATE_NOT_READY:
				// isLabileState stops mission readiness changes from pulling a finished game back
				// to these states.
				if (isLabileState()) {
					setGameState(GameState.NOT_READY);
				}
				break;
			case STATE_READY:
				if (isLabileState()) {
					setGameState(GameState.WAIT_GAME_MODE);
				}
				break;
		}
	}

	@GameState
	public int getGameState() {
		return gameState;
	}

	public void setGameState(@GameState int gameState) {
		// Repeating the current state does nothing, so side effects and notifications happen only
		// on real changes.
		if (this.gameState == gameState) {
			return;
		}

		final int prevState = this.gameState;
		this.gameState = gameState;

		switch (this.gameState) {
			case GameState.NOT_READY:
				break;
			case GameState.GOT_CIRCLE:
				// Cleared so the next detecting frame records the start time of the run.
				firstSwypeFrameTimestamp = 0;
				break;
			case GameState.WAIT_GAME_MODE:
				gameMode = null;
				camera.stopCaptureFrames();
				break;
			case GameState.WAIT_FOR_CODE:
				setSwypeCodeToDetector();
				break;
			case GameState.FINISHED_SWYPE_CODE:
				// Dropping the code makes the next start generate a new one.
				this.gameSwypeCode = null;
				camera.stopCaptureFrames();
				break;
			case GameState.FAILED_SWYPE_CODE:
				this.gameSwypeCode = null;
				camera.stopCaptureFrames();
				break;
		}

		onGameStateChanged.postNotifyEvent(gameState, prevState);
	}

	/**
	 * Gives the detector the game's code, generating one for the mode when none is set.
	 */
	private void setSwypeCodeToDetector() {
		if (this.gameSwypeCode == null) {
			this.gameSwypeCode = generateSwypeCode(gameMode);
		}
		detector.setSwypeCode(gameSwypeCode, gameSwypeCode, 0);
	}

	private boolean isLabileState() {
		return this.gameState != GameState.FINISHED_SWYPE_CODE;
	}

	private void onDetectorStateChanged(DetectionStateChange stateChange) {
		if (stateChange == null) {
			return;
		}

		switch (stateChange.state.state) {
			case WaitingToStartSwypeCode:
				setGameState(GameState.GOT_CIRCLE);
				break;
			case DetectingSwypeCode:
				setGameState(GameState.ENTERING_SWYPE_CODE);
				// For an endless code, once the detector's index reaches the code length, one step
				// is appended and handed to the detector. For example, with length 2 and index 2,
				// a third step is added at index 2.
				if (gameSwypeCode != null && !gameSwypeCode.isFixedLengthSwype() && gameSwypeCode.length() <= stateChange.state.index) {
					if (gameSwypeCode instanceof GameSwypeCode) {
						((GameSwypeCode) gameSwypeCode).generateOneMoreStep();
						detector.addStepToDetector(gameSwypeCode, gameSwypeCode.length() - 1);
					}
				}
				if (firstSwypeFrameTimestamp == 0) {
					firstSwypeFrameTimestamp = stateChange.state.timestamp;
				}
				break;
			case WaitingForCode:
				// Comparisons with ENTERING_SWYPE_CODE rely on the GameState numbers following the
				// game's order.
				if (gameMode != null && gameState < GameState.ENTERING_SWYPE_CODE) {
					setGameState(GameState.WAIT_FOR_CODE);
				}
				break;
			case WaitingForCircle:
				// The detector went back to waiting for the circle during entry. Modes where a
				// failed code fails the game end as FAILED_SWYPE_CODE; other modes are scored.
				if (gameState == GameState.ENTERING_SWYPE_CODE) {
					if (gameMode.isSwypeCodeFailMeansGameFail()) {
						setGameState(GameState.FAILED_SWYPE_CODE);
					} else {
						finishGame(stateChange);
					}
				} else if (gameState < GameState.ENTERING_SWYPE_CODE) {
					setGameState(GameState.WAIT_FOR_CIRCLE);
				}
				break;
			case SwypeCodeDone:
				finishGame(stateChange);
				break;
		}
	}

	private void finishGame(DetectionStateChange finalStateChange) {

		// Time since the first detecting frame, e.g. 15300 - 12000 = 3300 timestamp units.
		final long gameTime = (finalStateChange.state.timestamp - firstSwypeFrameTimestamp);
		final GameData gameData;

		// Modes where a failed code fails the game record -1; other modes score index - 1, so
		// index 5 gives 4.
		if (gameMode.isSwypeCodeFailMeansGameFail()) {
			gameData = new GameData(gameMode, -1, gameTime);
			logger.addToScreenLog("finishGameFail: " + gameMode.name() + ", state" + finalStateChange.toString(), 0);
		} else {
			gameData = new GameData(gameMode, finalStateChange.state.index - 1, gameTime);
			logger.addToScreenLog("finishGame: " + gameMode.name() + ", state" + finalStateChange.toString(), 0);
		}

		onGameFinished.postNotifyEvent(gameData);

		if (gameMode.shouldSendToServer()) {
			gameTransport.sendGameResults(gameData, geoTag);
		}

		// Set last, so the result is posted and sent before this state clears the code and stops
		// capture.
		setGameState(GameState.FINISHED_SWYPE_CODE);
	}

	public void stopGame() {
		setGameState(GameState.WAIT_GAME_MODE);
	}

	public void restart() {
		// Restarts with the same mode and a newly generated code.
		if (gameMode != null) {
			startGame(gameMode, null);
		}
	}

	@Override
	protected GeoTag getGeoTag() {
		return geoTag;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void onActivityResume() {
		userReferralIdKeeper.update();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void onActivityPause() {
		// Pausing abandons a running game but keeps a finished result on screen.
		if (gameState != GameState.FINISHED_SWYPE_CODE) {
			stopGame();
		}
	}
}
