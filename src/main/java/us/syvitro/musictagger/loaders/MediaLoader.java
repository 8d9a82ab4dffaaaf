package us.syvitro.musictagger.loaders;

import android.content.Context;

public abstract class MediaLoader<D> extends d.m.b.a<D> {
    /**
     * Last result passed through c(); i() hands it over again instead of calling e().
     */
    private D loadedResult;

    public MediaLoader(Context context) {
        super(context);
    }

    @Override
    public void c(D d) {
        // Stored and passed on only while g() is false.
        if (!g()) {
            loadedResult = d;
            super.c(d);
        }
    }

    @Override
    protected void h() {
        b();
        this.loadedResult = null;
    }

    @Override
    protected void i() {
        D d = this.loadedResult;
        if (d != null) {
            if (!g()) {
                loadedResult = d;
                super.c(d);
            }
        } else if (n() || loadedResult == null) {
            e();
        }
    }
}
