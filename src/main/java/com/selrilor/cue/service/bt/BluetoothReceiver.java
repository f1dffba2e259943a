/*
 * Reacts to Bluetooth link events for devices whose address is in a stored comma-separated list.
 * When such a device connects and the overlay service is not running, it launches the main
 * activity with a flag marking a Bluetooth start. When such a device disconnects and the service
 * is running, it sends the service a close action. Both paths use one-shot pending intents, and
 * failures while checking or sending are only printed.
 */
package com.selrilor.cue.service.bt;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selrilor.cue.MainActivity;
import com.selrilor.cue.omnie.OverlayService;

import util.SignatureUtils;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Matching uses only the address; the name just has to be non-empty. Example: with the stored
     * value "A,B", address "B" matches on the second entry.
     */
    public final boolean isAutoEnableDevice(Context context, BluetoothDevice device) {
        if (device == null) return false;
        String name = device.getName();
        String address = device.getAddress();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) return false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String bt = preferences.getString("APP_AUTO_ENABLE_BT_VALUE", "");
        String[] values = bt.split(",");
        for (String value : values) {
            if (address.equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(TextUtils.isEmpty(action)) return;
        if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
            // A missing device extra arrives as null, which isAutoEnableDevice rejects.
            if (isAutoEnableDevice(context, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                try {
                    if (!SignatureUtils.isServiceRunning(context, OverlayService.class)) {
                        Intent i = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed to start an activity from a receiver's non-activity
                        // context.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("bt_enable", true);
                        // Request codes 101 and 102 keep the launch and close pending intents
                        // distinct. send() can throw CanceledException, which the catch below
                        // prints.
                        PendingIntent pe = PendingIntent.getActivity(context, 101, i, PendingIntent.FLAG_ONE_SHOT);
                        pe.send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            if (isAutoEnableDevice(context, intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                try {
                    if (SignatureUtils.isServiceRunning(context, OverlayService.class)) {
                        Intent i = new Intent(context, OverlayService.class);
                        i.setAction("ACTION_CLOSE_SERVICE");
                        PendingIntent pe = PendingIntent.getService(context, 102, i, PendingIntent.FLAG_ONE_SHOT);
                        pe.send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ((action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))) {

        }
    }
}
