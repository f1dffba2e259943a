/*
 * Broadcast receiver that reads the intent action, returns when it is null, and compares it with
 * the power connected and power disconnected action strings.
 */
package com.selrilor.cue.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if( action == null ) return;
        //接上電源
        if(action.equals("android.intent.action.ACTION_POWER_CONNECTED")){

        }
        //移除電源
        else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")){

        }
    }
}
