/*
 * Runnable that ActivityUtility.setClipboardString posts to the UI thread to place a plain-text
 * value on the system clipboard, keeping the context, label and value from construction until run.
 */
package jp.co.cyvitec.plugin;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

/**
 * ActivityUtility.setClipboardString Processing by implementing the UI thread for use in Runnable.
 */
public class Clipboard implements Runnable {
	protected Context context;
	protected String clipLabel;
	protected String clipValue;
	public Clipboard(Context context, String clipLabel, String clipValue){
		this.context = context;
		this.clipLabel = clipLabel;
		this.clipValue = clipValue;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		// Before Honeycomb only the legacy text clipboard exists, so the label is dropped; later
		// versions store a labelled plain-text ClipData.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(clipValue);
		}else{
			android.content.ClipboardManager cm = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText(clipLabel, clipValue));
		}			
	}
}
