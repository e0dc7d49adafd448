/*
 * Loads the native library "megjb" as soon as the application process starts.
 */
package com.gardero.runningman.rm4399;

import android.app.Application;

public class RunningManApplication extends Application {
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		//SO Lib load
		System.loadLibrary("megjb");
   }
}
