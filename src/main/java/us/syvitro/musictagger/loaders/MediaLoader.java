package us.syvitro.musictagger.loaders;

import android.content.Context;

public abstract class MediaLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {
    /**
     * Last result passed through deliverResult(); onStartLoading() hands it over again instead of calling forceLoad().
     */
    private D loadedResult;

    public MediaLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D d) {
        // Stored and passed on only while isReset() is false.
        if (!isReset()) {
            loadedResult = d;
            super.deliverResult(d);
        }
    }

    @Override
    protected void onReset() {
        cancelLoad();
        this.loadedResult = null;
    }

    @Override
    protected void onStartLoading() {
        D d = this.loadedResult;
        if (d != null) {
            if (!isReset()) {
                loadedResult = d;
                super.deliverResult(d);
            }
        } else if (takeContentChanged() || loadedResult == null) {
            forceLoad();
        }
    }
}
