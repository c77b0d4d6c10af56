/*
 * Builds and drives the end-of-round result overlay. It inflates its layout into the parent,
 * starts with every view hidden, and subscribes to the mission's state-change, game-finished and
 * stats-updated events. When a round finishes, show stores that round's GameData and animates the
 * score in. Stats are accepted only if they match the stored round, and they are laid out either
 * at once (when no appear animation is running) or when that animation ends. showResultResponse
 * arranges the place fields for the screen shape, then picks one of four presentations; hide
 * clears the round once the game leaves the finished state.
 */
package io.prover.swypeid.game.holder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.prover.cameralib.util.FileUtil;
import io.prover.common.util.AlphaAnimateViews;
import io.prover.common.util.SimpleAnimatorListener;
import io.prover.common.util.ViewSetDecorInsetAnimator;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.swypeid.R;
import io.prover.swypeid.game.model.GameMission.GameState;
import io.prover.swypeid.game.model.GameRootModel;
import io.prover.swypeid.game.model.GameStatsCache;
import io.prover.swypeid.game.tools.ShareImageCreator;
import io.prover.swypeid.provider.ZipableFileProvider;
import io.prover.swypeid.util.Animations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class GameResultViewHolder {
    /**
     * Screens shorter than this many dp, and also wider than tall, count as low landscape in
     * allocateResultFields.
     */
    private static final int MIN_HEIGHT_DP = 500;
    private final GameRootModel rootModel;
    private final ConstraintLayout rootView;
    private final Resources res;

    private final ImageView partyImage1;
    private final ImageView partyImage2;
    private final ImageView partyImage3;
    private final ImageView partyImage4;
    private final TextView recordLabel;
    private final TextView resultLabel;
    private final TextView result;
    private final TextView worldPlaceLabel;
    private final TextView worldResult;
    private final TextView countryPlaceLabel;
    private final TextView countryPlace;
    private final View partyBg;
    private final View tryAgainButton;
    private final View shareButton;
    /**
     * Every view this holder toggles. All are set GONE at construction, and hide fades out
     * whichever of them are visible at that moment.
     */
    private final View[] allViews;
    /**
     * Non-null from show until the appear animation ends or is cancelled. While set, results that
     * arrive are only stored, and the end listener displays them instead.
     */
    private Animator appearResultAnimator;
    /**
     * GameData of the round on screen, or null when nothing is shown; stat updates are matched
     * against it.
     */
    private GameData roundGameData;
    /**
     * Latest stats matching roundGameData; read by showResultResponse, the record variants,
     * setResultFields and share.
     */
    private GameStatsCache.GameResults gameResults;

    public GameResultViewHolder(ViewGroup parentView, GameRootModel rootModel) {
        this.rootModel = rootModel;

        rootView = inflate(parentView);
        res = rootView.getResources();

        recordLabel = rootView.findViewById(R.id.recordLabel);
        partyImage1 = rootView.findViewById(R.id.partyImage1);
        partyImage2 = rootView.findViewById(R.id.partyImage2);
        partyImage3 = rootView.findViewById(R.id.partyImage3);
        partyImage4 = rootView.findViewById(R.id.partyImage4);
        resultLabel = rootView.findViewById(R.id.resultLabel);
        result = rootView.findViewById(R.id.result);
        worldPlaceLabel = rootView.findViewById(R.id.worldPlaceLabel);
        worldResult = rootView.findViewById(R.id.worldResult);
        countryPlaceLabel = rootView.findViewById(R.id.countryPlaceLabel);
        countryPlace = rootView.findViewById(R.id.countryPlace);
        tryAgainButton = rootView.findViewById(R.id.tryAgainButton);
        shareButton = rootView.findViewById(R.id.shareButton);
        partyBg = rootView.findViewById(R.id.partyBg);
        allViews = new View[]{
                recordLabel,
                partyImage1,
                partyImage2,
                partyImage3,
                partyImage4,
                resultLabel,
                result,
                worldPlaceLabel,
                worldResult,
                countryPlaceLabel,
                countryPlace,
                tryAgainButton,
                partyBg,
                shareButton
        };

        tryAgainButton.setOnClickListener(view -> {
            rootModel.mission.restart();
        });
        shareButton.setOnClickListener(view -> {
            share();
        });
        shareButton.setBackgroundResource(R.drawable.btn_white);

        // These three subscriptions drive the holder; apart from the public show and hide, nothing
        // else triggers a change.
        rootModel.mission.onGameStateChanged.add(this::onGameStateChanged);
        rootModel.mission.onGameFinished.add(this::show);
        rootModel.mission.gameStats.resultUpdated.add(this::onUpdatedGameResults);

        // Starts fully hidden; show reveals only the score, its label and the try-again button,
        // and the rest waits for showResultResponse.
        for (View view : allViews) {
            view.setVisibility(View.GONE);
        }

        // The button container is registered rather than the buttons themselves, so both buttons
        // move together; the place rows get larger fractions than the top group.
        ViewSetDecorInsetAnimator insetAnimator = new ViewSetDecorInsetAnimator(rootView);
        insetAnimator.addView(R.id.recordLabel, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.partyImage1, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.partyImage2, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.partyImage3, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.partyImage4, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.resultLabel, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.result, Gravity.BOTTOM, 0.3f);
        insetAnimator.addView(R.id.worldPlaceLabel, Gravity.BOTTOM, 0.5f);
        insetAnimator.addView(R.id.worldResult, Gravity.BOTTOM, 0.5f);
        insetAnimator.addView(R.id.countryPlaceLabel, Gravity.BOTTOM, 0.7f);
        insetAnimator.addView(R.id.countryPlace, Gravity.BOTTOM, 0.7f);
        insetAnimator.addView(R.id.buttonContainer, Gravity.BOTTOM, 1f);
    }

    /**
     * Updates arriving while no round is shown are dropped. For example, stats that come after
     * hide find roundGameData null and are ignored.
     */
    private void onUpdatedGameResults(GameStatsCache.GameResults results) {
        if (roundGameData == null) {
            return;
        }
        // The equals check drops stats computed for a different round, so a late response never
        // overwrites the current one.
        if (roundGameData.equals(results.originalGameData)) {
            gameResults = results;
            if(appearResultAnimator == null){
                showResultResponse();
            }
        }
    }

    private void onGameStateChanged(int newState, int previousState) {
        // Hides the result as soon as the game leaves FINISHED_SWYPE_CODE, but only if a result is on screen.
        if (newState != GameState.FINISHED_SWYPE_CODE && result.getVisibility() == View.VISIBLE) {
            hide();
        }
    }

    /**
     * Inflated with attachToRoot false, then added explicitly with full-size params pinned to all
     * four parent edges (0 is PARENT_ID); the constraints only take effect inside a
     * ConstraintLayout parent.
     */
    private ConstraintLayout inflate(ViewGroup parentView) {
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(parentView.getContext()).inflate(R.layout.v_game_result, parentView, false);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topToTop = 0;
        layoutParams.rightToRight = 0;
        layoutParams.leftToLeft = 0;
        layoutParams.bottomToBottom = 0;
        parentView.addView(rootView, layoutParams);
        return rootView;
    }

    /**
     * The animator is cancelled and cleared before the round fields are reset.
     */
    public void hide() {
        if (appearResultAnimator != null) {
            appearResultAnimator.cancel();
            appearResultAnimator = null;
        }
        // With roundGameData null, any later stats update for the finished round is ignored by
        // onUpdatedGameResults.
        roundGameData = null;
        gameResults = null;
        new AlphaAnimateViews(null,
                false,
                AlphaAnimateViews.selectVisibleViews(allViews)
        ).start();
    }

    /**
     * The share button stays GONE here because sharing needs gameResults, which showResultResponse
     * provides before revealing it.
     */
    public void show(GameData gameData) {
        roundGameData = gameData;
        resultLabel.setText(R.string.your_result);
        result.setText(getResultText(gameData));
        result.setVisibility(View.VISIBLE);
        resultLabel.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);

        // The three scale animations play together, each with its own offset, so the label, score
        // and button appear in sequence.
        appearResultAnimator = new AnimatorSet();
        ((AnimatorSet) appearResultAnimator).playTogether(
                Animations.scaleAppear(500, 0, 3f, resultLabel),
                Animations.scaleAppear(900, 300, 7f, result),
                Animations.scaleAppear(500, 800, 2f, tryAgainButton));
        // The whole set waits 1000 ms before its first animation begins.
        appearResultAnimator.setStartDelay(1000);
        appearResultAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field first lets a later stats update call showResultResponse
                // directly. If the state has already left FINISHED_SWYPE_CODE, nothing further is
                // shown.
                appearResultAnimator = null;
                if (rootModel.mission.getGameState() == GameState.FINISHED_SWYPE_CODE) {
                    if (gameResults != null) {
                        showResultResponse();
                    } else {
                        showWaitForResultResponse();
                    }
                }
            }
        });
        appearResultAnimator.start();
    }

    /**
     * The constraints are rearranged first; the text and visibility changes that follow
     * beginDelayedTransition are animated on the next layout pass.
     */
    private void showResultResponse() {
        if (gameResults == null) {
            return;
        }
        allocateResultFields();
        TransitionManager.beginDelayedTransition(rootView);
        setResultFields();
        shareButton.setVisibility(View.VISIBLE);

        // Checks run in priority order. A result that is first in the world, first in its country
        // and a personal best shows only the world-record variant.
        if (gameResults.current.getPlaceAmongGames() == 1) {
            showNewWorldRecord();
        } else if (gameResults.current.getPlaceAmongCountry() == 1) {
            showCountryRecord();
        } else if (gameResults.isNewRecord) {
            showNewPersonalRecord();
        } else {
            showNormalResult();
        }
    }

    /**
     * Decides between placing the world and country rows side by side or stacked. Pixels are
     * converted to dp: 1920x1080 px at density 3 gives 640x360 dp, and 360 is below both 500 and
     * 640, so the rows go side by side. In portrait, 1080x1920 px gives 360x640 dp, so they are
     * stacked.
     */
    private void allocateResultFields() {
        ConstraintLayout.LayoutParams worldPlaceLabelLayout = (ConstraintLayout.LayoutParams) worldPlaceLabel.getLayoutParams();
        ConstraintLayout.LayoutParams worldResultLayout = (ConstraintLayout.LayoutParams) worldResult.getLayoutParams();
        ConstraintLayout.LayoutParams countryPlaceLabelLayout = (ConstraintLayout.LayoutParams) countryPlaceLabel.getLayoutParams();
        ConstraintLayout.LayoutParams countryPlaceLayout = (ConstraintLayout.LayoutParams) countryPlace.getLayoutParams();

        DisplayMetrics metrics = res.getDisplayMetrics();
        int screenWidthDp = (int) ((float)metrics.widthPixels/metrics.density);
        int screenHeightDp = (int) ((float)metrics.heightPixels/metrics.density);

        // on low landscape screens world and country results are placed side by side
        if(screenHeightDp < MIN_HEIGHT_DP && screenHeightDp < screenWidthDp){
            // The world and country labels are linked end-to-start in both directions, forming a
            // horizontal chain. The country label is top-aligned to the world label with no
            // margin, and both result rows sit above the button container.
            worldPlaceLabelLayout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            worldPlaceLabelLayout.endToStart = countryPlaceLabel.getId();

            countryPlaceLabelLayout.startToStart = ConstraintLayout.LayoutParams.UNSET;
            countryPlaceLabelLayout.startToEnd = worldPlaceLabel.getId();

            countryPlaceLabelLayout.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            countryPlaceLabelLayout.topToTop = R.id.worldPlaceLabel;
            countryPlaceLabelLayout.topMargin = 0;

            worldResultLayout.bottomToTop = R.id.buttonContainer;

            countryPlaceLayout.bottomToBottom = R.id.worldResult;
            countryPlaceLayout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        }else {
            // Each branch writes every attribute the other branch changes. This way, switching
            // orientation between calls fully replaces the previous arrangement rather than mixing
            // the two.
            worldPlaceLabelLayout.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            worldPlaceLabelLayout.endToStart = ConstraintLayout.LayoutParams.UNSET;

            countryPlaceLabelLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            countryPlaceLabelLayout.startToEnd = ConstraintLayout.LayoutParams.UNSET;

            countryPlaceLabelLayout.topToTop = ConstraintLayout.LayoutParams.UNSET;
            countryPlaceLabelLayout.topToBottom = worldResult.getId();
            // The 32 dp gap is converted to pixels: at density 3 it becomes 96 px.
            countryPlaceLabelLayout.topMargin = (int) (32 * metrics.density);

            worldResultLayout.bottomToTop = countryPlaceLabel.getId();

            countryPlaceLayout.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            countryPlaceLayout.bottomToTop = R.id.buttonContainer;
        }

        // The params were mutated in place, so they are set back on each view to apply the new
        // constraints.
        worldPlaceLabel.setLayoutParams(worldPlaceLabelLayout);
        countryPlaceLabel.setLayoutParams(countryPlaceLabelLayout);
        worldResult.setLayoutParams(worldResultLayout);
        countryPlace.setLayoutParams(countryPlaceLayout);
    }

    private void showWaitForResultResponse() {

    }

    /**
     * Timed modes divide time by 1000 as a float before formatting; for example, 12345 becomes
     * 12.345. Count modes pass count both to select the plural form and as the value. Any other
     * mode throws RuntimeException.
     */
    private String getResultText(GameData gameData) {
        switch (gameData.gameMode) {
            case Training:
            case FixLengthSwype:
                return res.getString(R.string.result_sec, gameData.time / 1000f);
            case InfiniteLengthSwype:
            case InfiniteLengthIncreasingDifficulty:
                return res.getQuantityString(R.plurals.swypes, gameData.count, gameData.count);
            default:
                throw new RuntimeException("Not implemented for: " + gameData.gameMode);
        }
    }

    /**
     * showRecord sets the shared record layout first, then the texts are overridden with
     * personal-record wording.
     */
    private void showNewPersonalRecord() {
        showRecord();
        recordLabel.setText(R.string.new_personal_record);
        resultLabel.setText(R.string.you_beat_your_record);
    }

    private void showNewWorldRecord() {
        showRecord();
        recordLabel.setText(R.string.new_world_record);
        resultLabel.setText(R.string.you_beat_world_record);
    }

    /**
     * The country name comes from a Locale built with an empty language and the result's country
     * code, shown in the default locale's language.
     */
    private void showCountryRecord() {
        showRecord();
        Resources res = rootView.getResources();
        String county = new Locale("", gameResults.current.getCountryCode()).getDisplayCountry();
        recordLabel.setText(res.getString(R.string.new_country_record, county));
        resultLabel.setText(res.getString(R.string.you_beat_country_record, county));

        // Shows the country place instead of the world place, reversing the choice showRecord just
        // made.
        worldPlaceLabel.setVisibility(View.GONE);
        worldResult.setVisibility(View.GONE);
        countryPlace.setVisibility(View.VISIBLE);
        countryPlaceLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showRecord: hides the celebration views and reattaches the result label to the parent
     * top with a 0.4 bias. It shows both place rows.
     */
    private void showNormalResult() {
        partyBg.setVisibility(View.GONE);
        resultLabel.setText(R.string.your_result);
        partyImage1.setVisibility(View.GONE);
        partyImage2.setVisibility(View.GONE);
        partyImage3.setVisibility(View.GONE);
        partyImage4.setVisibility(View.GONE);
        recordLabel.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams resultLabelLayout = (ConstraintLayout.LayoutParams) resultLabel.getLayoutParams();
        resultLabelLayout.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        resultLabelLayout.topToBottom = ConstraintLayout.LayoutParams.UNSET;
        resultLabelLayout.verticalBias = 0.4f;
        resultLabel.setLayoutParams(resultLabelLayout);

        worldPlaceLabel.setVisibility(View.VISIBLE);
        worldResult.setVisibility(View.VISIBLE);
        countryPlaceLabel.setVisibility(View.VISIBLE);
        countryPlace.setVisibility(View.VISIBLE);
    }

    /**
     * The record label is limited to the screen width minus 120 dp. At 1080 px and density 3, the
     * padding is 360 px, so the label can be at most 720 px wide.
     */
    private void showRecord() {
        int padding = (int) (res.getDisplayMetrics().density * 120);
        recordLabel.setMaxWidth(res.getDisplayMetrics().widthPixels - padding);
        partyBg.setVisibility(View.VISIBLE);
        partyImage1.setVisibility(View.VISIBLE);
        partyImage2.setVisibility(View.VISIBLE);
        partyImage3.setVisibility(View.VISIBLE);
        partyImage4.setVisibility(View.VISIBLE);
        recordLabel.setVisibility(View.VISIBLE);

        ConstraintLayout.LayoutParams resultLabelLayout = (ConstraintLayout.LayoutParams) resultLabel.getLayoutParams();
        resultLabelLayout.topToTop = ConstraintLayout.LayoutParams.UNSET;
        // The label moves below partyImage3 so it clears the celebration images.
        resultLabelLayout.topToBottom = partyImage3.getId();
        resultLabelLayout.verticalBias = 0.2f;
        resultLabel.setLayoutParams(resultLabelLayout);

        worldPlaceLabel.setVisibility(View.VISIBLE);
        worldResult.setVisibility(View.VISIBLE);
        countryPlaceLabel.setVisibility(View.GONE);
        countryPlace.setVisibility(View.GONE);
    }

    private void setResultFields() {
        // Places are formatted with the default locale so their digits follow the user's settings.
        worldResult.setText(String.format(Locale.getDefault(), "%d", gameResults.current.getPlaceAmongGames()));
        countryPlace.setText(String.format(Locale.getDefault(), "%d", gameResults.current.getPlaceAmongCountry()));
        Resources res = rootView.getResources();
        String county = new Locale("", gameResults.current.getCountryCode()).getDisplayCountry();
        countryPlaceLabel.setText(res.getString(R.string.coutry_result, county));
    }

    /**
     * Renders the current gameResults into an image and writes it as a quality-100 JPEG in the
     * external cache, under the name returned by FileUtil.findSuitableFileName. The image is then
     * offered through a chooser together with a text message.
     */
    private void share() {
        Context context = rootView.getContext();
        ShareImageCreator imageProvider = new ShareImageCreator(context);
        imageProvider.setGameResult(gameResults);
        Bitmap image = imageProvider.getImage();
        File file = new File(context.getExternalCacheDir(), "sharable_image.jpg");
        file = FileUtil.findSuitableFileName(file);
        // If writing fails, the error is logged and only the text is shared.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            Log.e("proverSwypeId", "share: ", e);
            // A null file makes the intent carry text only.
            file = null;
        }

        // The authority is the package name plus ".provider", and the final false is passed
        // through to ZipableFileProvider unchanged.
        Uri sharingFileUri = file == null ? null : ZipableFileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file, false);

        String[] tauntsResource = res.getStringArray(R.array.game_taunt);
        StringBuilder bodyBuilder = new StringBuilder();
        // Math.random() is in [0,1), so the index runs from 0 to length-1; with 5 taunts, 0.99
        // gives index 4.
        bodyBuilder.append(tauntsResource[(int) (Math.random() * tauntsResource.length)]);
        String referralUrl = rootModel.mission.userReferralIdKeeper.getReferralUrl();
        // The referral URL is appended on its own line only when one is available.
        if (referralUrl != null) {
            bodyBuilder.append('\n');
            bodyBuilder.append(referralUrl);
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_TEXT, bodyBuilder.toString());
        if (sharingFileUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, sharingFileUri);
            sendIntent.setType("image/*");
        } else {
            sendIntent.setType("text/plain");
        }
        Intent shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.share_with));
        context.startActivity(shareIntent);
    }

}
