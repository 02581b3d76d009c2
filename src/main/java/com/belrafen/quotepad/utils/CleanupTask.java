/*
 * Deletes the file behind one URI, then runs FileUtils.cleanUp off the main thread, holding the
 * Context weakly so that both steps are skipped once it has been collected.
 */
package com.belrafen.quotepad.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class CleanupTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private Uri uri;

    public CleanupTask(Context context, Uri uri) {
        contextRef = new WeakReference<>(context);
        this.uri = uri;
    }

    @Override
    protected Void doInBackground(Void... uris) {
        Context context = contextRef.get();
        if (context != null) {
            ImageUtils.deleteUriFile(context, uri);
            FileUtils.cleanUp(context);
        }

        return null;
    }
}
