/*
 * Listens for Bluetooth ACL connection broadcasts. It compares the connected device's address with
 * the address saved under "pref_player_autoplay_dev_name", which the player settings screen stores
 * as the list value. When they match, ignoring case, it starts PlayerService with the extra
 * DEVICE_CONNECTED set to true. Other actions are ignored.
 */
package com.zenvovan.onlineradioplayer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class ReceiverBluetoothStateChange extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED))
        {
            Log.d("ReceiverBluetoothState", "ACTION_ACL_CONNECTED Received");
            try
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String BTDevice = prefs.getString("pref_player_autoplay_dev_name", "");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String sDevice = "";
                if(device != null)
                    sDevice = device.getAddress();
                if(sDevice.equalsIgnoreCase(BTDevice))
                {
                    Intent PlayerService = new Intent(context, com.zenvovan.onlineradioplayer.PlayerService.class);
                    PlayerService.putExtra("DEVICE_CONNECTED", true);
                    // From Android O, a service started from the background must use
                    // startForegroundService, and that service must then call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        context.startForegroundService(PlayerService);
                    }
                    else
                    {
                        context.startService(PlayerService);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
