package es.valridor.android.network;

import es.valridor.lib.impl.a.c;

public abstract class PSService extends c {  

}
