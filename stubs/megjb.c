/* Stand-in for the billing SDK's native library megjb, which RunningManApplication loads: an empty
 * library, so that System.loadLibrary("megjb") finds one. */
