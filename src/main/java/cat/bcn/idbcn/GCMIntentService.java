/*
 * Subclass that adds nothing to es.valridor.idbcn.push.GCMIntentService and inherits all its
 * behaviour.
 */
package cat.bcn.idbcn;

public class GCMIntentService extends
		es.valridor.idbcn.push.GCMIntentService {
}
