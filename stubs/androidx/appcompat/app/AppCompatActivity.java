// Stand-in for androidx.appcompat's AppCompatActivity (Google Maven only); the app uses plain Activity API.
package androidx.appcompat.app;

/**
 * Extends Activity directly, unlike AppCompat's, which extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
