package com.zenvovan.onlineradioplayer.prefs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvovan.onlineradioplayer.ApplicationContext;
import com.zenvovan.onlineradioplayer.R;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Settings screen built from a headers resource with two fragments, general and player. The player
 * fragment fills a ListPreference with the paired Bluetooth devices, showing their names and
 * storing their addresses, so the user can pick the autoplay device. ReceiverBluetoothStateChange
 * later reads that address. The list is filled once when the fragment is created and again on each
 * click while Bluetooth is on. If Bluetooth is off when clicked, the user is asked to turn it on.
 */
public class MainPreferenceActivity extends PreferenceActivity
{
    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBuildHeaders(List<Header> target)
    {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /**
     * PreferenceActivity refuses to load any fragment rejected here, so a new settings fragment
     * must also be added to this check.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        if (PreferenceFragmentGeneral.class.getName().equals(fragmentName)
                || PreferenceFragmentPlayer.class.getName().equals(fragmentName))
            return true;
        return (false);
    }

    public static class PreferenceFragmentGeneral extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_fragment_general);
        }
    }

    public static class PreferenceFragmentPlayer extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_fragment_player);
            // The key must match the one read in setBTDevicesPreferenceData and in
            // ReceiverBluetoothStateChange.
            final ListPreference BTDevicePreference = (ListPreference)findPreference("pref_player_autoplay_dev_name");
            // Passing false means opening the screen never prompts to enable Bluetooth; a disabled
            // adapter just gives an empty list.
            setBTDevicesPreferenceData(BTDevicePreference, false);
            BTDevicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                        if(mBTAdapter != null)
                        {
                            // The dialog the ListPreference already opened is closed, and the
                            // system enable request is shown instead. Returning true marks the
                            // click as handled.
                            if (!mBTAdapter.isEnabled())
                            {
                                ((ListPreference)preference).getDialog().dismiss();
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                                return true;
                            } else
                            {
                                // The paired devices are re-read on every click. ListPreference
                                // has opened its dialog before this listener runs, so its list is
                                // given the new entries. Returning false marks the click as not
                                // handled.
                                setBTDevicesPreferenceData(BTDevicePreference, true);
                                // The open dialog was built from the old entries, so its list gets
                                // a new adapter over the refreshed entries, and the saved device
                                // is checked again.
                                ListView DevicesList = ((AlertDialog)BTDevicePreference.getDialog()).getListView();
                                DevicesList.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.select_dialog_singlechoice, BTDevicePreference.getEntries()));
                                DevicesList.setItemChecked(BTDevicePreference.findIndexOfValue(BTDevicePreference.getValue()), true);
                                return false;
                            }
                        }
                        else
                        {
                            ((ListPreference)preference).getDialog().dismiss();
                            Toast.makeText(ApplicationContext.getContext(), "BT Adapter not presented!", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
            });
        }

        /**
         * Covers three cases. With no adapter, or with Bluetooth off and enable false, the lists
         * are emptied. With Bluetooth on, they are filled from the paired devices. With Bluetooth
         * off and enable true, only the enable request is sent and the lists stay as they were. In
         * the first two cases the saved address is put back as the value, even when the list no
         * longer holds it.
         */
        protected void setBTDevicesPreferenceData(ListPreference BTDevicePreference, Boolean enable)
        {
            if(BTDevicePreference != null)
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String pref = prefs.getString("pref_player_autoplay_dev_name", "");
                BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                if(mBTAdapter == null)
                {
                    Toast.makeText(ApplicationContext.getContext(), "BT Adapter not presented!", Toast.LENGTH_SHORT).show();
                    BTDevicePreference.setEntries(new CharSequence[0]);
                    BTDevicePreference.setEntryValues(new CharSequence[0]);
                    BTDevicePreference.setValue(pref);
                }
                else
                {
                    if(mBTAdapter.isEnabled())
                    {
                        Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
                        // Keyed by address, so each device appears once. Names and addresses are
                        // read from the same map with no change in between, which is what lines up
                        // each name with its address by position.
                        HashMap<String, String> PairedDevices = new HashMap<>();
                        for (BluetoothDevice device : pairedDevices)
                        {
                            PairedDevices.put(device.getAddress(), device.getName());
                        }
                        BTDevicePreference.setEntries(PairedDevices.values().toArray(new CharSequence[PairedDevices.values().size()]));
                        BTDevicePreference.setEntryValues(PairedDevices.keySet().toArray(new CharSequence[PairedDevices.keySet().size()]));
                        BTDevicePreference.setValue(pref);
                    }
                    else
                    {
                        if(enable)
                        {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        }
                        else
                        {
                            BTDevicePreference.setEntries(new CharSequence[0]);
                            BTDevicePreference.setEntryValues(new CharSequence[0]);
                            BTDevicePreference.setValue(pref);
                        }
                    }
                }
            }
        }
    }
}
