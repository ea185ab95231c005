/*
 * Builds a single WebView at creation, turns on JavaScript, registers a StarBridge on it and only
 * then loads the page. The activity passes permission results and its own destruction to that same
 * bridge, so the bridge lives as long as the activity does.
 */
package online.melvenix.nativeepos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The app's main window: the shop's EPOS page in a WebView, with StarBridge registered on it as
 * "MelvenixNativeStarBridge". The page's address is the epos_url string resource.
 */
public final class MainActivity extends Activity {
    static final String BRIDGE_NAME = "MelvenixNativeStarBridge";

    private StarBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new StarBridge(this, webView);
        // Registered before loadUrl, because a WebView exposes an added interface only to pages
        // loaded after the call.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(getString(R.string.epos_url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and the grant results reach the bridge; the permission names stay
        // here.
        bridge.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        bridge.close();
        super.onDestroy();
    }
}
