// Stand-in for the Flutter embedding's activity (the host that shows the Flutter UI): a plain
// Android activity.
package base;

import android.app.Activity;

/**
 * Unlike Flutter's FlutterActivity, this stub starts no Flutter engine or UI.
 */
public class FlutterBaseActivity extends Activity {
}
