/*
 * Abstract push-service type that only inherits PushServiceBase.
 */
package es.valridor.android.network;

import es.valridor.lib.impl.a.PushServiceBase;

public abstract class PSService extends PushServiceBase {  

}
