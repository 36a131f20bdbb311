package com.torvilia.nickyjamxremix;

/**
 * Passes loaded metadata to the activity. On error, only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep
 * the failed URL as lastBadHtml, and every failure closes the wait dialog with a toast.
 */
final class Audio350000LoadCallback implements RemoteMetadataTask.LoadCallback {
    final Audio350000 activity;
    final AudioItem currentItem;

    Audio350000LoadCallback(Audio350000 audio350000, AudioItem audioItem) {
        this.activity = audio350000;
        this.currentItem = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult) {
        Audio350000.showTrackInfo(this.activity, this.currentItem, loadResult);
    }

    @Override
    public final void onError(String failedUrl, int statusCode) {
        if (statusCode == RemoteMetadataTask.ERROR_HTTP_STATUS || statusCode == RemoteMetadataTask.ERROR_BAD_PAGE) {
            this.activity.lastBadHtml = failedUrl;
        }
        this.activity.runOnUiThread(new Audio350000ToastTask(this.activity));
    }
}
