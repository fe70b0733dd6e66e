package jp.co.cyvitec.plugin;

import jp.co.cyvitec.plugin.util.LogMng;

public class Debug {
	/*
	 * Logs a message and blocks until an external debugger attaches.
	 * The argument is not used.
	 */	
    static public void call(int param){
    	LogMng.logDebug("Debug!!!");
    	android.os.Debug.waitForDebugger();
    }
}
