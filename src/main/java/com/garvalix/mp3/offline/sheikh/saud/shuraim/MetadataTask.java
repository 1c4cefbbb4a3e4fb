package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The screens keep the running task only to cancel it; each
 * loader answers from onPostExecute, so a cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
