/*
 * Applies a TrackSelectionDialog's recorded choices when its OK button is pressed. onClick starts
 * from the parameters captured at construction. For every renderer with a tab it clears earlier
 * overrides, sets the disabled flag and, if the tab holds an override, sets the first one against
 * that renderer's track groups. The built parameters then go to the selector.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.List;

/**
 * The OK button of a TrackSelectionDialog: writes the choice made for each renderer tab into the
 * track selector's parameters. Renderers without a tab keep their settings.
 */
public class TrackSelectionConfirmListener implements DialogInterface.OnClickListener {
    public final DefaultTrackSelector.Parameters parameters;
    public final MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    public final TrackSelectionDialog dialog;
    public final DefaultTrackSelector trackSelector;

    public TrackSelectionConfirmListener(DefaultTrackSelector.Parameters parameters,
                                         MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                         TrackSelectionDialog dialog,
                                         DefaultTrackSelector trackSelector) {
        this.parameters = parameters;
        this.mappedTrackInfo = mappedTrackInfo;
        this.dialog = dialog;
        this.trackSelector = trackSelector;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The builder starts from the snapshot taken when this listener was made, not from the
        // selector's current parameters.
        DefaultTrackSelector.Parameters.Builder builder = parameters.buildUpon();
        for (int i = 0; i < dialog.tabs.size(); i++) {
            int rendererIndex = dialog.tabs.keyAt(i);
            // Clearing first means that choosing Auto, an empty list, removes an earlier fixed
            // track for this renderer.
            builder.clearSelectionOverrides(rendererIndex)
                    .setRendererDisabled(rendererIndex, dialog.getIsDisabled(rendererIndex));
            List<DefaultTrackSelector.SelectionOverride> overrides = dialog.getOverrides(rendererIndex);
            // Only the first override is applied, and the dialog records at most one per tab.
            if (!overrides.isEmpty()) {
                builder.setSelectionOverride(rendererIndex,
                        mappedTrackInfo.getTrackGroups(rendererIndex), overrides.get(0));
            }
        }
        trackSelector.setParameters(builder);
    }
}
