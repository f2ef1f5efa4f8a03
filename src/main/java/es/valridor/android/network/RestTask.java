package es.valridor.android.network;

import es.valridor.lib.impl.a.d;

public abstract class RestTask extends d {

    public RestTask(RestTaskListener listener) {
        super(listener);
    }
}
