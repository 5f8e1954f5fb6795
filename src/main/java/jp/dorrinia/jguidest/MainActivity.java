/*
 * Exposes the shared HTML5 app activity under this package and adds nothing to it.
 */
package jp.dorrinia.jguidest;

public class MainActivity extends jp.co.seltazo.html5app.MainActivity {
}
