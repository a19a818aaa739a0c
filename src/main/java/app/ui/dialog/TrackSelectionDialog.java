/*
 * A dialog fragment whose inputs are public fields, so callers fill titleId, the listeners and
 * tabs before it is shown. onCreateDialog builds a single-choice list from the first tab's
 * playable tracks and checks the row of the current override. A tap writes the choice into that
 * tab, and the OK listener later reads tabs back through getIsDisabled and getOverrides.
 * hasSupportedTracks and showTabForRenderer decide whether any renderer qualifies.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the playable video tracks of the first renderer tab, with "Auto" first. A tap only records
 * the choice in that tab; onClickListener (the OK button) applies it.
 */
public class TrackSelectionDialog extends DialogFragment {
    public int titleId;
    public DialogInterface.OnClickListener onClickListener;
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * Keyed by renderer index; only the tab at position 0 appears in the list.
     */
    public final SparseArray<TrackSelectionTab> tabs = new SparseArray<>();
    public final ArrayList<Integer> tabTrackTypes = new ArrayList<>();

    /**
     * True when the selector has mapped tracks and at least one renderer gets a tab.
     */
    public static boolean hasSupportedTracks(DefaultTrackSelector trackSelector) {
        // A null selector, or one with no mapped tracks yet, leaves nothing to choose from.
        if (trackSelector == null) return false;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return false;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTabForRenderer(mappedTrackInfo, i)) return true;
        }
        return false;
    }

    /**
     * Only video renderers with at least one track group get a tab.
     */
    public static boolean showTabForRenderer(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) return false;
        return mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO;
    }

    public boolean getIsDisabled(int rendererIndex) {
        TrackSelectionTab tab = tabs.get(rendererIndex);
        // A renderer without a tab counts as enabled.
        return tab != null && tab.isDisabled;
    }

    public List<DefaultTrackSelector.SelectionOverride> getOverrides(int rendererIndex) {
        TrackSelectionTab tab = tabs.get(rendererIndex);
        // With no tab the result is an empty list, so callers can iterate without a null check.
        return tab == null ? Collections.emptyList() : tab.overrides;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(titleId)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, null);
        // With no tabs, the dialog shows only the title and the buttons.
        if (tabs.size() > 0) {
            final TrackSelectionTab tab = tabs.valueAt(0);
            final ArrayList<int[]> tracks = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            labels.add("Auto");
            // Row 0 is Auto, and it stays checked when the tab is disabled or no override matches.
            int checked = 0;
            TrackGroupArray trackGroups = tab.mappedTrackInfo.getTrackGroups(tab.rendererIndex);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup group = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    // Unplayable tracks are left out of both lists, which keeps row which matched
                    // with tracks.get(which - 1).
                    if (tab.mappedTrackInfo.getTrackSupport(tab.rendererIndex, groupIndex, trackIndex)
                            != C.FORMAT_HANDLED) {
                        continue;
                    }
                    if (!tab.isDisabled && !tab.overrides.isEmpty()
                            && tab.overrides.get(0).groupIndex == groupIndex
                            && tab.overrides.get(0).containsTrack(trackIndex)) {
                        // The row's position is labels.size() before its label is added, e.g. 2
                        // for the second listed track.
                        checked = labels.size();
                    }
                    tracks.add(new int[]{groupIndex, trackIndex});
                    labels.add(describe(group.getFormat(trackIndex), labels.size()));
                }
            }
            builder.setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                // Any tap, Auto included, enables the renderer again.
                tab.isDisabled = false;
                if (which == 0) {
                    tab.overrides = Collections.emptyList();
                } else {
                    // Subtracting one skips the Auto row, e.g. row 3 maps to tracks.get(2).
                    int[] track = tracks.get(which - 1);
                    tab.overrides = Collections.singletonList(
                            new DefaultTrackSelector.SelectionOverride(track[0], track[1]));
                }
            });
        }
        return builder.create();
    }

    /**
     * For example "720p", else "1500 kbps", else "Track 2".
     */
    public static String describe(Format format, int position) {
        // Height comes first; bitrate is used only when the height is unknown or zero, in whole
        // kbps, e.g. 1499999 gives 1499 kbps.
        if (format.height != Format.NO_VALUE && format.height > 0) {
            return format.height + "p";
        }
        if (format.bitrate != Format.NO_VALUE && format.bitrate > 0) {
            return (format.bitrate / 1000) + " kbps";
        }
        return "Track " + position;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The optional listener runs after the fragment has handled the dismiss.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * The state of one renderer tab: its tracks, whether it is disabled and its override.
     */
    public static class TrackSelectionTab {
        /**
         * onCreateDialog reads the track groups and support levels from this mapped info at
         * rendererIndex.
         */
        public MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
        public int rendererIndex;
        public boolean isDisabled;
        /**
         * An empty list means Auto.
         */
        public List<DefaultTrackSelector.SelectionOverride> overrides = Collections.emptyList();
        public boolean allowAdaptiveSelections;
        public boolean allowMultipleOverrides;
    }
}
