package jp.lordarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b.h.b.a_2;

import jp.lordarex.service.ForegroundService;

public class RebootReceiver extends BroadcastReceiver {

    public static final String tag = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent foregroundServiceIntent = new Intent(context, ForegroundService.class);

        a_2.i(context, foregroundServiceIntent);
    }
}
