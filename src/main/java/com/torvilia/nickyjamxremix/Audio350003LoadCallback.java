package com.torvilia.nickyjamxremix;

/**
 * Passes loaded metadata to the activity. On error, only ERROR_HTTP_STATUS and ERROR_BAD_PAGE keep
 * the failed URL as lastBadHtml, and every failure closes the wait dialog with a toast.
 */
final class Audio350003LoadCallback implements RemoteMetadataTask.LoadCallback {
    final Audio350003 activity;
    final AudioItem currentItem;

    Audio350003LoadCallback(Audio350003 audio350003, AudioItem audioItem) {
        this.activity = audio350003;
        this.currentItem = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult) {
        Audio350003.showTrackInfo(this.activity, this.currentItem, loadResult);
    }

    @Override
    public final void onError(String failedUrl, int statusCode) {
        if (statusCode == RemoteMetadataTask.ERROR_HTTP_STATUS || statusCode == RemoteMetadataTask.ERROR_BAD_PAGE) {
            this.activity.lastBadHtml = failedUrl;
        }
        this.activity.runOnUiThread(new Audio350003ToastTask(this.activity));
    }
}
