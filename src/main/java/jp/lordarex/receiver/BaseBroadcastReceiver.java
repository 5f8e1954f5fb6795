/*
 * Abstract base for the broadcast receivers; it adds no members.
 */
package jp.lordarex.receiver;

import android.content.BroadcastReceiver;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
