/*
 * Abstract REST task whose only member passes the listener up to RestTaskBase.
 */
package es.valridor.android.network;

import es.valridor.lib.impl.a.RestTaskBase;

public abstract class RestTask extends RestTaskBase {

    public RestTask(RestTaskListener listener) {
        super(listener);
    }
}
