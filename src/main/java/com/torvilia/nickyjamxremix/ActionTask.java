package com.torvilia.nickyjamxremix;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so a screen can keep the running one in a single field and
 * cancel it. P is what the task is executed with, R what it hands to its onPostExecute.
 */
abstract class ActionTask<P, R> extends AsyncTask<P, Void, R> {
}
