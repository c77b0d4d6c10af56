/*
 * Shows the settings layout and writes each change straight to a PreferencesModel made for this
 * view. onViewCreated reloads the preferences before anything is read. It then binds four
 * switches, giving each its checked state before attaching its listener, so the initial value is
 * not written back. The resolution spinner is filled for the camera id carried in the page
 * argument that instantiate stores; without a camera or without sizes its whole group is hidden.
 */
package io.prover.swypeid.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.prover.cameralib.camera2.Size;
import io.prover.swypeid.R;
import io.prover.swypeid.model.PreferencesModel;

import java.util.Collections;
import java.util.List;

/**
 * The settings page: video resolution of the selected camera, and the switches the main screen
 * reads through PreferencesModel (frame rate, geotag, protection level, trajectory).
 */
public class SwypeIdSettingsFragment extends Fragment {
    /**
     * Key under which instantiate stores the page and onViewCreated reads it back.
     */
    private static final String ARG_PAGE = "page";

    /**
     * Created in onViewCreated, so it is null before the view exists; every listener below runs
     * after that.
     */
    private PreferencesModel preferences;

    public static SwypeIdSettingsFragment instantiate(SwypeIdSettingsPage page) {
        SwypeIdSettingsFragment fragment = new SwypeIdSettingsFragment();
        Bundle args = new Bundle();
        // The page travels as a Parcelable in the arguments, so it is restored with the fragment.
        args.putParcelable(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swypeid_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = new PreferencesModel(requireContext());
        // Reloaded before any getter, so the switches show the stored values rather than whatever
        // a fresh model holds.
        preferences.reloadPreferences();

        bindSwitch(view, R.id.showFpsSwitch, preferences.isShowFps(), (b, checked) -> preferences.setShowFps(checked));
        bindSwitch(view, R.id.addGeotagSwitch, preferences.isAddGeotag(), (b, checked) -> {
            preferences.setAddGeotag(checked);
            // a geotag needs the location: the wallet screen's permission manager asks for it
            if (checked && getActivity() instanceof SwypeWalletAndPreferencesActivity) {
                ((SwypeWalletAndPreferencesActivity) getActivity()).getPermissionManager().requestLocationPermissions();
            }
        });
        bindSwitch(view, R.id.protectionLevelSwitch, preferences.isProtectionLevelHigh(), (b, checked) -> preferences.setProtectionLevelHigh(checked));
        // Mode 0 draws no trajectory; 1 draws it.
        bindSwitch(view, R.id.showTrajectorySwitch, preferences.getVisualHintMode() != 0, (b, checked) -> preferences.setVisualHintMode(checked ? 1 : 0));

        // requireArguments throws when the fragment was not created through instantiate and has no
        // arguments; a missing page only hides the resolution group.
        SwypeIdSettingsPage page = requireArguments().getParcelable(ARG_PAGE);
        bindResolution(view, page == null ? null : page.selectedCameraId);
    }

    private static void bindSwitch(View root, int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = root.findViewById(id);
        // setChecked runs before the listener is attached; in the other order the initial state
        // would be saved back as a change.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * Lists the sizes the camera can record at 30 fps, largest first, with the saved one selected;
     * a choice is saved for this camera only. Hidden without a camera or sizes.
     */
    private void bindResolution(View root, final String cameraId) {
        final List<Size> sizes = cameraId == null ? null : preferences.getAvailableCameraSizes(cameraId);
        if (sizes == null || sizes.isEmpty()) {
            root.findViewById(R.id.resolutionGroup).setVisibility(View.GONE);
            return;
        }
        // The list is sorted in place, and spinner positions below index into this sorted order.
        Collections.sort(sizes, new Size.CameraAreaComparator());
        int selected = 0;
        Size preferred = preferences.getPreferredSize(cameraId);
        // There is no break, so the last size that matches wins; with no match the first entry
        // stays selected.
        for (int i = 0; i < sizes.size(); i++) {
            if (sizes.get(i).equalsIgnoringRotation(preferred)) {
                selected = i;
            }
        }
        Spinner spinner = root.findViewById(R.id.resolutionSpinner);
        ArrayAdapter<Size> adapter = new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_item, sizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Passing false selects without animation.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the first selection; only a changed one is saved.
                if (!sizes.get(position).equalsIgnoringRotation(preferences.getPreferredSize(cameraId))) {
                    // Saved under this camera id alone; other cameras keep their own sizes.
                    preferences.savePreferredSize(cameraId, sizes.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
