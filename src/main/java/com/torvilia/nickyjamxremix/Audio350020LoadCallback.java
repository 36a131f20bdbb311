package com.torvilia.nickyjamxremix;

/**
 * Sends stats back to the activity for the item this listener was created with.
 */
final class Audio350020LoadCallback implements RemoteMetadataTask.LoadCallback {
    final Audio350020 activity;
    final AudioItem item;

    Audio350020LoadCallback(final Audio350020 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ListenerStats listenerStats) {
        activity.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String errMessage, final int errType) {
        // Only these two error types keep the message
        switch (errType) {
            case RemoteMetadataTask.ERROR_HTTP_STATUS:
            case RemoteMetadataTask.ERROR_BAD_PAGE:
                // Other error types leave lastBadHtml holding whatever message it had before.
                activity.lastBadHtml = errMessage;
                break;
        }
        // Any failure closes the spinner with the unable_to_get_track_info toast; the task then
        // calls onLoaded with empty stats, which opens the sheet with title and description.
        activity.runOnUiThread(new Audio350020FailureRunnable(activity));
    }
}
