/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import android.app.Activity;

/**
 * Base of the screens that hold a MapView. The stand-in map needs nothing from its activity.
 */
public class MapActivity extends Activity {
}
