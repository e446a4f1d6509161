/*
 * Runs an internet radio stream in an Android service and keeps its station list, selected station
 * and traffic totals in app storage. Clients talk to it through local broadcasts. mMessageReceiver
 * takes list edits and control commands, and the Send and Notify methods broadcast status, track,
 * statistics, list and index back. PlayerStart always calls PlayerStop first and then builds a
 * fresh NetworkAudioPlayer, whose callbacks drive status, metadata, notification and
 * auto-reconnect. Phone calls, audio focus, headphone unplugging, notification buttons,
 * media-session controls and one chosen Bluetooth device start or stop playback. Because of that,
 * the volatile flags and AutoPlayOnHostCombackTimer are read by receivers, timers and worker
 * threads alike.
 */
package com.zenvovan.onlineradioplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zenvovan.networkaudioplayer.NetworkAudioPlayer;
import com.zenvovan.networkaudioplayer.OnMetadataUpdate;
import com.zenvovan.networkaudioplayer.OnPlaybackComplete;
import com.zenvovan.networkaudioplayer.OnStateChange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started as a sticky service and not bound: onCreate loads settings and calls Initialise, each
 * onStartCommand re-broadcasts the current state, and onDestroy runs PreDestroyFinalisation to
 * release everything Initialise acquired.
 */
public class PlayerService extends Service {

    /**
     * The BM_ values are action strings for local broadcasts in both directions. The
     * PLAYER_CTL_COM_ values travel in the COM extra of a CONTROL_COMAND broadcast.
     * BM_START_PARAM_DEVICE_CONNECTED is a boolean extra key read by onStartCommand.
     */
    public static final String BM_PLAYER_STATE_CHANGED = "STATE_CHANGED";
    public static final String BM_PLAYER_TRACK_DATA_UPDATE= "TRACK_DATA_UPDATE";
    public static final String BM_PLAYER_STATISTICS_UPDATE="STATISTICS_UPDATE";
    public static final String BM_START_PARAM_DEVICE_CONNECTED="DEVICE_CONNECTED";
    public static final String BM_PLAYER_CONTROL_COMAND="CONTROL_COMAND";
    public static final String BM_PLAYER_SETTINGS_CHANGED="SETTINGS_CHANGED";
    public static final String BM_PLAYER_STATION_LIST_ADD="STATION_LIST_ADD";
    public static final String BM_PLAYER_STATION_LIST_REMOVE="STATION_LIST_REMOVE";
    public static final String BM_PLAYER_STATION_LIST_CHANGED="STATION_LIST_CHANGED";
    public static final String BM_PLAYER_STATION_LIST_GET="STATION_LIST_GET";
    public static final String BM_PLAYER_STATION_INDEX_CHANGED="STATION_INDEX_CHANGED";
    public static final String PLAYER_CTL_COM_NEXT_TRACK="NEXT_TRACK";
    public static final String PLAYER_CTL_COM_PREV_TRACK="PREV_TRACK";
    public static final String PLAYER_CTL_COM_PLAY="PLAY";
    public static final String PLAYER_CTL_COM_PAUSE="PAUSE";
    public static final String PLAYER_CTL_COM_STOP="STOP";
    /**
     * Extra key put on the intent that launches MainActivity when READ_PHONE_STATE is not granted,
     * so the activity knows to ask for it.
     */
    public static final String PERMISSION_READ_PHONE_STATE_REQEST="PERMISSION_READ_PHONE_STATE_REQEST";
    public static final int PERMISSION_READ_PHONE_STATE_RQ_CODE=355736;

    /**
     * Set by the NetworkAudioPlayer state listener. When several flags arrive together, Error wins
     * over Connecting, then Buffering, then Playing. PlayerStop always resets it to Stopped.
     */
    public enum  PlayerStatuses{
        Stopped,
        Connecting,
        Buffering,
        Playing,
        Error
    }

    /**
     * Add, remove and change requests are acted on only when BY is CLIENT. The service's own
     * STATION_LIST_CHANGED broadcasts carry BY SERVICE and are left alone here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
            // Each action is matched by exact string equality against the constants that
            // Initialise adds to the local IntentFilter.
            if (intent.getAction().equals(BM_PLAYER_SETTINGS_CHANGED) ){
            }
            else if (intent.getAction().equals(BM_PLAYER_STATION_LIST_GET)){
                // A GET request is answered by re-sending the whole list as a STATION_LIST_CHANGED
                // broadcast.
                NotifyRadioListChanged();
            }
            else if (intent.getAction().equals(BM_PLAYER_STATION_LIST_REMOVE)){
                // Senders must include a BY extra, because its value is dereferenced directly.
                String Caller=intent.getStringExtra("BY");
                if(Caller.equals("CLIENT")) {
                    if(intent.hasExtra("STATION_OBJECT")) {
                        RadioStation tRS=(RadioStation) intent.getSerializableExtra("STATION_OBJECT");
                        RemoveStationFromStationsList(tRS);
                    }
                }
            }
            else if (intent.getAction().equals(BM_PLAYER_STATION_LIST_CHANGED)){
                // A client changed stations of this list in place; they only need saving.
                if(intent.getStringExtra("BY").equals("CLIENT")) {
                    // Saving also re-broadcasts the list with BY SERVICE, and that copy is ignored
                    // by this same branch, so there is no save loop.
                    SaveRadioStationsList();
                }
            }
            else if (intent.getAction().equals(BM_PLAYER_STATION_LIST_ADD)){
                String Caller=intent.getStringExtra("BY");
                if(Caller.equals("CLIENT")) {
                    if(intent.hasExtra("STATION_TITLE")&&intent.hasExtra("STATION_URL")) {
                        AddStationToStationsList(intent.getStringExtra("STATION_TITLE"), intent.getStringExtra("STATION_URL"));
                    }
                }
            }
            else if (intent.getAction().equals(BM_PLAYER_CONTROL_COMAND)){
                // PLAY passes false, so a start from a client never counts as a Bluetooth
                // autostart and the A2DP checks in later resume paths do not apply to it.
                if(intent.getStringExtra("COM").equals(PLAYER_CTL_COM_PLAY)) {
                    try {
                        PlayerStart(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(intent.getStringExtra("COM").equals(PLAYER_CTL_COM_STOP)) {
                    PlayerStop();
                }
                else if(intent.getStringExtra("COM").equals(PLAYER_CTL_COM_PREV_TRACK)) {
                    switchToPrevStation();
                }
                else if(intent.getStringExtra("COM").equals(PLAYER_CTL_COM_NEXT_TRACK)) {
                    switchToNextStation();
                }
            }

        }
    };
    /**
     * Writes the lifetime megabyte total with commit(), which is synchronous, so getTotalMBRecived
     * right after it sees the new value. PlayerStop depends on that.
     */
    public void setTotalMBRecived(float totalMB){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putFloat("TotalMBDownloaded", totalMB);
        editor.commit();
    }
    /**
     * Returns 0 when nothing has been stored yet.
     */
    public float getTotalMBRecived(){
        return PreferenceManager.getDefaultSharedPreferences(this).getFloat("TotalMBDownloaded",0);
    }
    /**
     * Returns null whenever the stored index falls outside the list. For example, index 3 with 3
     * stations gives null, and so does any index on an empty list.
     */
    private RadioStation GetSelectedStation(){
        RadioStation rs=null;
        if(GetSelectedStationIndex()>=0&&GetSelectedStationIndex()<RadioStationsList.size()){
            if(RadioStationsList.size()>0) {
                rs = RadioStationsList.get(GetSelectedStationIndex());
            }
        }
        return rs;
    }
    /**
     * The selected index lives in default SharedPreferences and not in a field, so it survives
     * service restarts. The default is 0.
     */
    public int getSelectedRadioStation(){
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("SelectedRadioStation",0);
    }
    /**
     * Never returns null. With no valid selection, or a station without a URL, it returns an empty
     * string, which PlayerStart treats as an invalid URL.
     */
    private String GetSelectedStationURL(){
        String str="";
        RadioStation rs=GetSelectedStation();
        if(rs!=null){
            str=rs.getURL();
            if(str==null){str="";}
        }
        return str;
    }
    /**
     * Same fallback rules as GetSelectedStationURL. Its result is used as the album text whenever
     * a stream supplies none.
     */
    private String GetSelectedStationName(){
        String str="";
        RadioStation rs=GetSelectedStation();
        if(rs!=null){
            str=rs.getTitle();
            if(str==null){str="";}
        }
        return str;
    }
    /**
     * Appends at the end, so the selected index stays valid. The save then broadcasts the new list
     * to clients.
     */
    private void AddStationToStationsList(String Title,String URL){
        if(RadioStationsList!=null){
            RadioStationsList.add(new RadioStation(Title,URL));
            SaveRadioStationsList();
        }
    }
    /**
     * If the selected entry is the last one, the index is moved back before removal so it stays
     * inside the shorter list; if the removed station stands before it, the index is moved back
     * so that the same station stays selected. A one-element list clamps to 0. Removal goes through
     * List.remove(Object), so the station is matched by RadioStation.equals.
     */
    private void RemoveStationFromStationsList(RadioStation RS){
        if(RadioStationsList!=null) {
            if (RS != null) {
                int index = getSelectedRadioStation();
                int RSIndex = RadioStationsList.indexOf(RS);
                if (index == RadioStationsList.size() - 1 || (RSIndex >= 0 && RSIndex < index)) {
                    index--;
                    if (index >= 0) {
                        setSelectedRadioStation(index);
                    } else {
                        setSelectedRadioStation(0);
                    }
                }
                RadioStationsList.remove(RS);
                SaveRadioStationsList();
            }
        }
    }
    /**
     * Overwrites the file StationsList in the app-private "data" directory with a Java-serialized
     * copy of the whole list. Write errors are only printed, and clients are notified either way.
     */
    private void SaveRadioStationsList(){
        File StationsListPrivateFile=new File(getDir("data", MODE_PRIVATE),"StationsList");
        ObjectOutputStream OS=null;
        try{
            // RadioStation must be Serializable for writeObject to succeed, since the ArrayList is
            // written together with its elements.
            OS = new ObjectOutputStream(new FileOutputStream(StationsListPrivateFile));
            OS.writeObject(RadioStationsList);
            OS.flush();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (OS != null) {
                try {
                    OS.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        NotifyRadioListChanged();
    }
    /**
     * Clears the list, then replaces it with the stored one. A missing, unreadable or empty file
     * leaves an empty list, which is then filled with the default stations and saved. Initialise
     * must create RadioStationsList before calling this.
     */
    @SuppressWarnings("unchecked")
    private void LoadRadioStationsList(){
        RadioStationsList.clear();
        File StationsListPrivateFile=new File(getDir("data", MODE_PRIVATE),"StationsList");
        ObjectInputStream IS=null;
        if(StationsListPrivateFile.exists()){
            try{
                IS = new ObjectInputStream(new FileInputStream(StationsListPrivateFile));
                // A successful read replaces the list object, so any reference to the old list
                // taken before the load no longer tracks the service's list.
                RadioStationsList=(ArrayList<RadioStation>) IS.readObject();
            }
            catch (Exception e){
                e.printStackTrace();
                // Any deserialization failure (corrupt file or class change) falls back to an
                // empty list, which the check below then seeds with the defaults.
                RadioStationsList=new ArrayList<>();
            }
            finally {
                if (IS != null) {
                    try {
                        IS.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Also reached when the file was read but held an empty list, so the list is never left
        // empty after loading.
        if(RadioStationsList.size()==0){
            putDefaultStations(RadioStationsList);
            SaveRadioStationsList();
        }
    }
    /**
     * Appends three built-in stations. A null list is ignored.
     */
    private void putDefaultStations(ArrayList<RadioStation> Stations){
        if(Stations!=null) {
            Stations.add(new RadioStation("Energy FM Australia", "http://s3.viastreaming.net:8502"));
            Stations.add(new RadioStation("Energy FM Brazil", "http://stm41.mobileradio.com.br:24752/stream.mp3"));
            Stations.add(new RadioStation("Energy Groove Australia", "http://192.184.9.79:8010/;listen.mp3"));
        }
    }

    private int GetSelectedStationIndex(){
        return getSelectedRadioStation();
    }
    /**
     * Persists the index and broadcasts STATION_INDEX_CHANGED. There is no range check, so callers
     * must pass an index inside the current list.
     */
    public void setSelectedRadioStation(int Index){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("SelectedRadioStation", Index);
        editor.commit();
        NotifyRadioIndexChanged();
    }

    /**
     * Moves forward with wrap-around and restarts playback on the new station. For example, with 3
     * stations at index 2, the next index is 0. With one station or none it does nothing at all.
     */
    public void switchToNextStation(){
        if(RadioStationsList.size()>1) {
            int SelStationIndex = GetSelectedStationIndex();
            SelStationIndex++;
            if (SelStationIndex >= RadioStationsList.size()) {
                SelStationIndex = 0;
            }
            setSelectedRadioStation(SelStationIndex);
            try {
                // The flag is captured first because PlayerStop resets isBTAutostarted to false,
                // and the restart should keep the original Bluetooth-autostart mode.
                Boolean BTAutoStart=isBTAutostarted;
                PlayerStop();
                PlayerStart(BTAutoStart);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Moves back with wrap-around. Index 0, or any negative stored index, goes to the last
     * station, for example 0 becomes 2 with 3 stations.
     */
    public void switchToPrevStation(){
        if(RadioStationsList.size()>1) {
            int SelStationIndex = GetSelectedStationIndex();
            if (SelStationIndex <= 0) {
                SelStationIndex = RadioStationsList.size() - 1;
            } else {
                SelStationIndex--;
            }
            setSelectedRadioStation(SelStationIndex);
            try {
                Boolean BTAutoStart=isBTAutostarted;
                PlayerStop();
                PlayerStart(BTAutoStart);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Address of the single Bluetooth device that triggers autoplay. onCreate loads it from
     * preferences before Initialise, because the Bluetooth callbacks compare against it.
     */
    String AP_DEVICE_ADDRESS="";
    /**
     * One ID serves startForeground and the final cancel, so there is only ever one player
     * notification.
     */
    final int NOTIFY_ID=101;
    Handler mainHandler;
    ArrayList<RadioStation> RadioStationsList;
    /**
     * Counted in seconds; each use multiplies it by 1000. Initialise overwrites this initial value
     * with the preference, whose default is 1.
     */
    int SleepTimeOnBTConnect=1000;
    /**
     * Upper bound in milliseconds for isBTA2dpOn's polling for A2DP audio routing.
     */
    int A2DP_WaitMS=10000;
    String NotifychannelId="OnlineRadioPlayerNC";
    String NotifychannelName="Player status";
    BluetoothAdapter mBluetoothAdapter;
    public BluetoothHeadset DeviceHeadsetProxy;
    public BluetoothA2dp DeviceA2DPProxy;
    IntentFilter BlueToothStateIntentFilter=null;
    IntentFilter PhoneCallIntentFilter=null;
    IntentFilter NotifyButtonListnerIntentFilter=null;
    IntentFilter LockScreenStatusIntentFilter=null;
    /**
     * These flags are volatile because they are written and read on the main thread, Timer threads
     * and the worker threads that receivers start.
     */
    volatile Boolean isRegistered=false;
    volatile Boolean isPlaying=false;
    volatile Boolean isOnPhoneCall=false;
    volatile Boolean isBTConnected=false;
    volatile Boolean isBTAutostarted=false;
    /**
     * Set only when a call interrupts active playback. Cleared when headphones become noisy, when
     * the Bluetooth device disconnects, and after the call-end handler has run, so a stale flag
     * cannot resume later.
     */
    Boolean RestartPlayerAftetPHC=false;
    volatile PlayerStatuses PlayerStatus=PlayerStatuses.Stopped;
    /**
     * Replaced on every PlayerStart and set to null by PlayerStop, so callers must check it for
     * null or check isPlaying first.
     */
    NetworkAudioPlayer NAP;
    PowerManager.WakeLock mWakeLock;
    WifiManager.WifiLock mWifiLock;
    /**
     * The URL of the last start, kept so the auto-reconnect timer probes the same host even if the
     * selection changes meanwhile.
     */
    String StreamURL="";
    int ReconnectionRetryCount=0;
    /**
     * Non-null only while auto-reconnect is polling. Other paths read it as a flag: starts are
     * skipped while it exists, and the notification and metadata show the AutoReconnect text.
     */
    Timer AutoPlayOnHostCombackTimer=null;
    Timer StatisticUpdateTimer=null;
    /**
     * Session counts bytes of the current stream and is updated every second. Total is the
     * persisted lifetime figure and is only added to at PlayerStop.
     */
    float Session_MB_Recived=0;
    float Total_MB_Recived=0;
    TrackInfo CurrentTrackInfo=new TrackInfo();
    /**
     * Runs on Android O and later from Initialise, before the first notification is built with
     * this channel ID. Low importance keeps it silent, and lock-screen visibility follows the
     * preference.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        Boolean showOnLkSc=preferences.getBoolean("prefs_notify_show_on_lockscreen", true);
        NotificationChannel channel = new NotificationChannel(NotifychannelId,NotifychannelName,NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.WHITE);
        channel.setShowBadge(false);
        if(showOnLkSc){channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);}
        else{channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);}
        ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    /**
     * Posts to the main-looper handler because the callers include Timer threads and the player's
     * callback threads, and a Toast needs a Looper thread.
     */
    private void MakeToast(final String ToastText){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), ToastText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps the stored code to a language. "EN" becomes en and "RU" becomes ru, while any other
     * non-empty code, such as the "en-US" default used by the preference listener, takes the last
     * branch. An empty code changes nothing.
     */
    @SuppressLint("NewApi")
    public void updateLanguage(Context ctx, String locale) {
        if (!"".equals(locale)) {
            if("EN".equals(locale)){locale="en";}
            else if("RU".equals(locale)){locale="ru";}else{locale="en_US";}
            Locale myLocale = new Locale(locale);
            Locale.setDefault(myLocale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.locale = myLocale;
            } else {
                config.setLocale(myLocale);
            }
            // Both the given context and the application context are updated, so strings later
            // loaded through getResources in this service and elsewhere in the app use the new
            // locale.
            ctx.getResources().updateConfiguration(config, null);
            ctx.getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }


    /**
     * Teardown in dependency order. First the locks are released. Then receivers and the
     * preference listener are unregistered, only once, guarded by isRegistered, because
     * unregistering twice throws. Then playback is stopped, the media session or remote-control
     * client is released, and the notification is removed.
     */
    @SuppressLint("NewApi")
    public void PreDestroyFinalisation(){
        Log.d("", "PreDestroyFinalisation started.");
        setWakeLock(false);
        if(isRegistered) {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, DeviceHeadsetProxy);
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, DeviceA2DPProxy);
                DeviceHeadsetProxy = null;
                DeviceA2DPProxy = null;
                unregisterReceiver(BluetoothStateReceiver);
            }
            unregisterReceiver(PhoneStateReciver);
            unregisterReceiver(NotifyControlButtonsReciver);
            unregisterReceiver(LockScreenStatusReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(SharedPreferences_ChangeListene);
            isRegistered = false;
        }

        // PlayerStop must run before the media session is released, because it publishes stopped
        // metadata and state through that session.
        PlayerStop();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }
        else{
            mMediaSession.release();
        }

        ((NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        Log.d("", "PreDestroyFinalisation finished.");
    }
    /**
     * Only checks that an active network exists, not that it actually reaches the internet. That
     * is why PlayerStart can still fail later with a host error.
     */
    public static boolean isInternetAvailable(Context Contxt) {
        ConnectivityManager conMgr=(ConnectivityManager)Contxt.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo NIO=conMgr.getActiveNetworkInfo();
        if(NIO==null){
            return false;
        }
        else{
            return true;
        }
    }
    /**
     * Treats a completed TCP/HTTP connect within 10 seconds as reachable. No network, a malformed
     * URL, or any exception gives false. It blocks, so callers run it on the reconnect Timer
     * thread.
     */
    private boolean isHostRechable(String HostURL){
        boolean state = false;
        try{
            if(isInternetAvailable(this)){
                URL url = new URL(HostURL);
                URLConnection urlc = url.openConnection();
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1000 * 10);
                urlc.connect();
                state = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }
    /**
     * Rebuilds the whole foreground notification from the current fields each time, or drops
     * foreground status when it should be hidden. Callers such as receivers, the preference
     * listener and status changes call it after every state change.
     */
    @SuppressLint("NewApi")
    public void UpdatePlayerNotify()
    {
        PendingIntent PrevTrackButton,NextTrackButton,PlayPauseButton,MainActivityButton;
        Intent NotifyIntentB;
        Random Rnd=new Random();
        Context appContext=getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds a numeric string. 1 shows the notification only while playing, 2
        // while playing or while the Bluetooth device is connected, and 3 (the default) or any
        // other number always. A non-numeric value would make parseInt throw.
        int WhenToShow=Integer.parseInt(preferences.getString("prefs_notify_when_show", "3"));
        Boolean ShowControlButtons=preferences.getBoolean("prefs_notify_show_control_buttons", true);
        Boolean ShowNotify=preferences.getBoolean("prefs_notify_show_notify", true);
        Boolean ShowOnLkSc=preferences.getBoolean("prefs_notify_show_on_lockscreen", true);
        if(ShowNotify){
            if(WhenToShow==1){
                if(!isPlaying||PlayerStatus==PlayerStatuses.Stopped||PlayerStatus==PlayerStatuses.Error){ShowNotify=false;}
            }
            else if(WhenToShow==2) {
                if((!isPlaying||PlayerStatus==PlayerStatuses.Stopped||PlayerStatus==PlayerStatuses.Error)&&!isBTConnected){ShowNotify=false;}
            }
        }
        if(ShowNotify) {
            // Each button is a broadcast with an Action byte: 1 is previous, 2 is play/pause and 3
            // is next. NotifyControlButtonsReciver decodes them.
            NotifyIntentB = new Intent("com.OnlineRadioPlayer.NotifyButtonsEvent");
            NotifyIntentB.putExtra("Action", (byte) 0x01);
            // Each PendingIntent gets its own request code from the clock plus a random offset.
            // Intents that differ only in extras would otherwise map to one PendingIntent, and
            // FLAG_UPDATE_CURRENT would give every button the last Action byte.
            PrevTrackButton = PendingIntent.getBroadcast(PlayerService.this, (int) System.currentTimeMillis() + Rnd.nextInt(10000), NotifyIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
            NotifyIntentB = new Intent("com.OnlineRadioPlayer.NotifyButtonsEvent");
            NotifyIntentB.putExtra("Action", (byte) 0x02);
            PlayPauseButton = PendingIntent.getBroadcast(PlayerService.this, (int) System.currentTimeMillis() + Rnd.nextInt(10000), NotifyIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
            NotifyIntentB = new Intent("com.OnlineRadioPlayer.NotifyButtonsEvent");
            NotifyIntentB.putExtra("Action", (byte) 0x03);
            NextTrackButton = PendingIntent.getBroadcast(PlayerService.this, (int) System.currentTimeMillis() + Rnd.nextInt(10000), NotifyIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
            NotifyIntentB = new Intent(appContext, MainActivity.class);
            NotifyIntentB.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            MainActivityButton = PendingIntent.getActivity(appContext, (int) System.currentTimeMillis() + Rnd.nextInt(10000), NotifyIntentB, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder Builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Builder = new NotificationCompat.Builder(appContext, NotifychannelId);
            } else {
                Builder = new NotificationCompat.Builder(appContext, "");
            }
            // MediaStyle, categories and visibility need Lollipop. mMediaSession also exists only
            // there, so every use of its token is behind this flag.
            boolean IsLollipop=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP);
            String EventStr="";
            String ArtistStr="";
            String AlbumStr="Online Radio Player";
            // Track text is shown only while connecting, buffering or playing. Artist and title
            // are joined as "Artist - Title". With no artist, only the title is shown; with an
            // artist but no title, the result is "Artist - ".
            if(PlayerStatus==PlayerStatuses.Playing||PlayerStatus==PlayerStatuses.Buffering||PlayerStatus==PlayerStatuses.Connecting) {
                if(CurrentTrackInfo.getTrackArtist().length()>0&&CurrentTrackInfo.getTrackTitle().length()>0) {
                    EventStr = CurrentTrackInfo.getTrackArtist() + " - " + CurrentTrackInfo.getTrackTitle();
                }else{
                    ArtistStr=CurrentTrackInfo.getTrackArtist();
                    if(ArtistStr.length()>0) {
                        EventStr = ArtistStr+" - "+CurrentTrackInfo.getTrackTitle();
                    }else{
                        EventStr = CurrentTrackInfo.getTrackTitle();
                    }
                }
            }
            // The album is normally the station name, set by onPlaybackStarted or
            // onPlaybackStopped, or a stream-provided album. The app name is used only when that
            // is empty.
            if(CurrentTrackInfo.getTrackAlbum().length()>0){
                AlbumStr=CurrentTrackInfo.getTrackAlbum();
            }
            // While the stream is active, the middle button shows a stop icon, since a live stream
            // has no pause.
            int PlayPauseIcoRes = 0;
            if (PlayerStatus == PlayerStatuses.Playing || PlayerStatus == PlayerStatuses.Buffering||PlayerStatus == PlayerStatuses.Connecting) {
                PlayPauseIcoRes = R.drawable.track_stop;
            } else {
                PlayPauseIcoRes = R.drawable.track_play;
            }
            String SubText="";
            if (PlayerStatus == PlayerStatuses.Buffering) {
                SubText= getResources().getString(R.string.buffering)+ "...";
            }else if (PlayerStatus == PlayerStatuses.Connecting) {
                SubText=getResources().getString(R.string.connecting)+ "...";
            }else if (PlayerStatus == PlayerStatuses.Error) {
                SubText=getResources().getString(R.string.error)+ "!";
            }
            // While auto-reconnect runs, its text overrides any status subtext, because PlayerStop
            // has already reset the status to Stopped.
            if(AutoPlayOnHostCombackTimer!=null){
                SubText=getResources().getString(R.string.AutoReconnect)+"...";
            }
            Builder.setContentIntent(MainActivityButton)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setOngoing(true)
                    .setTicker("")
                    .setWhen(0)
                    .setWhen(System.currentTimeMillis())
                    .setSubText(SubText)
                    .setAutoCancel(false)
                    .setContentTitle(AlbumStr)
                    .setContentText(EventStr)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher)
            ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Builder.setShowWhen(false);
            }
            if (IsLollipop) {
                Builder.setCategory(Notification.CATEGORY_STATUS);
            }
            if(ShowOnLkSc){
                if (IsLollipop) {
                    Builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                }
                Builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }else{
                if (IsLollipop) {
                    Builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
                }
                // With lock-screen display off, the priority drops to minimum only while the
                // keyguard is locked. LockScreenStatusReceiver calls this method again on screen
                // and user events, so the priority follows the lock state.
                KeyguardManager myKM = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                if(myKM.isKeyguardLocked()) {
                    Builder.setPriority(Notification.PRIORITY_MIN);
                }
                else{
                    Builder.setPriority(NotificationCompat.PRIORITY_MAX);
                }
            }
            if (ShowControlButtons) {
                Builder.addAction(R.drawable.track_prev, "", PrevTrackButton)
                        .addAction(PlayPauseIcoRes, "", PlayPauseButton)
                        .addAction(R.drawable.track_next, "", NextTrackButton);
                if (IsLollipop) {
                    // Compact-view indexes 0, 1 and 2 refer to the three actions in the order they
                    // were added just above: previous, play/pause and next.
                    Builder.setStyle(new MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(MediaSessionCompat.Token.fromToken(mMediaSession.getSessionToken()))
                    );
                }
            }
            // Calling startForeground again with the same ID updates the existing notification
            // rather than adding another.
            startForeground(NOTIFY_ID, Builder.build());
        }
        else{
            // Removes the notification and ends foreground state, so the system may stop the
            // service more easily while it is idle.
            stopForeground(true);
        }
    }

    /**
     * Registered for screen-off, screen-on, user-present and user-switch events only, so that the
     * lock-dependent priority in UpdatePlayerNotify is recalculated.
     */
    BroadcastReceiver LockScreenStatusReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdatePlayerNotify();
        }
    };
    /**
     * Reacts to three kinds of key: the locale, the four notification preferences, and the
     * Bluetooth sleep delay. Other keys are ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener SharedPreferences_ChangeListene=new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if(s.equals("prefs_locale")) {
                String ln = sharedPreferences.getString("prefs_locale", "en-US");
                updateLanguage(PlayerService.this, ln);
            }
            else if(s.equals("prefs_notify_show_control_buttons")||s.equals("prefs_notify_show_notify")||s.equals("prefs_notify_when_show")||s.equals("prefs_notify_show_on_lockscreen")) {
                UpdatePlayerNotify();
            }
            if(s.equals("pref_player_sleep_after_device_connected")) {
                // Read back as an int in seconds, with a default of 1, matching how Initialise
                // loads it.
                SleepTimeOnBTConnect = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getInt("pref_player_sleep_after_device_connected", 1);
            }
        }
    };
    /**
     * Order matters here. mainHandler and RadioStationsList are created before anything posts or
     * loads, receivers are registered before isRegistered is set, and the media session and
     * notification channel exist before onPlaybackStopped builds the first notification, which may
     * use the session token.
     */
    @SuppressLint("NewApi")
    private void Initialise(){
        DeviceHeadsetProxy=null;
        DeviceA2DPProxy=null;
        mainHandler=new Handler(getMainLooper());
        RadioStationsList=new ArrayList<>();
        // The stored preference overrides the field's initial value, so the delay is counted in
        // seconds from the start.
        SleepTimeOnBTConnect=PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_player_sleep_after_device_connected", 1);
        Total_MB_Recived=getTotalMBRecived();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A full Wi-Fi lock and a partial wake lock are created here but only acquired by
        // setWakeLock(true) during playback, so the CPU and Wi-Fi stay up with the screen off.
        mWifiLock=((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "ORP_WIFI_Lock");
        mWakeLock= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().toString());

        // Devices without Bluetooth get no profile proxies, no Bluetooth receiver and no
        // discovery, and PreDestroyFinalisation skips those cleanups by the same null check.
        if(mBluetoothAdapter!=null) {//Если устройство пдерживает BlueTooth
            //Get the Profile Proxy objects; the call is asynchronous.
            mBluetoothAdapter.getProfileProxy(this, BlueToothListener, BluetoothProfile.HEADSET);
            mBluetoothAdapter.getProfileProxy(this, BlueToothListener, BluetoothProfile.A2DP);

            // The receiver is registered for ACL connect and disconnect of any device and filters
            // by address itself.
            BlueToothStateIntentFilter=new IntentFilter();
            BlueToothStateIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            BlueToothStateIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            BlueToothStateIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            BlueToothStateIntentFilter.setPriority(1000);
        }

        // Notification buttons and ACTION_AUDIO_BECOMING_NOISY, sent when wired headphones are
        // unplugged, share one receiver.
        NotifyButtonListnerIntentFilter=new IntentFilter();
        NotifyButtonListnerIntentFilter.addAction("com.OnlineRadioPlayer.NotifyButtonsEvent");
        NotifyButtonListnerIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        NotifyButtonListnerIntentFilter.setPriority(1000);

        // PHONE_STATE broadcasts carry call state only with the READ_PHONE_STATE permission, which
        // is checked at the end of this method.
        PhoneCallIntentFilter=new IntentFilter();
        PhoneCallIntentFilter.addAction("android.intent.action.PHONE_STATE");
        PhoneCallIntentFilter.setPriority(1000);

        LockScreenStatusIntentFilter=new IntentFilter();
        LockScreenStatusIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        LockScreenStatusIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        LockScreenStatusIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LockScreenStatusIntentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
            LockScreenStatusIntentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
        }

        //Add local broadcast receivers
        IntentFilter intfilt=new IntentFilter();
        // These local actions reach mMessageReceiver only through LocalBroadcastManager, so only
        // this app's process can send them.
        intfilt.addAction(BM_PLAYER_CONTROL_COMAND);
        intfilt.addAction(BM_PLAYER_SETTINGS_CHANGED);
        intfilt.addAction(BM_PLAYER_STATION_LIST_CHANGED);
        intfilt.addAction(BM_PLAYER_STATION_LIST_ADD);
        intfilt.addAction(BM_PLAYER_STATION_LIST_GET);
        intfilt.addAction(BM_PLAYER_STATION_LIST_REMOVE);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intfilt);

        if(mBluetoothAdapter!=null) {
            registerReceiver(BluetoothStateReceiver, BlueToothStateIntentFilter);
        }
        registerReceiver(NotifyControlButtonsReciver, NotifyButtonListnerIntentFilter);
        registerReceiver(PhoneStateReciver, PhoneCallIntentFilter);
        registerReceiver(LockScreenStatusReceiver,LockScreenStatusIntentFilter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(SharedPreferences_ChangeListene);
        isRegistered = true;
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        }
        // Before Lollipop, transport controls go through a RemoteControlClient bound to a
        // media-button broadcast. From Lollipop on, a MediaSession with callbacks is used. Each
        // exists only on its own API range, and every later use checks the same version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mRemoteControlClient == null) {
                mRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), 0));
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            }
        }
        else{
            if(mMediaSession==null) {
                mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
                mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent intent) {
                        return super.onMediaButtonEvent(intent);
                    }

                    @Override
                    public void onSkipToNext() {
                        switchToNextStation();
                        super.onSkipToNext();
                    }

                    @Override
                    public void onSkipToPrevious() {
                        switchToPrevStation();
                        super.onSkipToPrevious();
                    }

                    // Pause maps to a full stop, because a live stream cannot be resumed where it
                    // left off.
                    @Override
                    public void onPause() {
                        PlayerStop();
                        super.onPause();
                    }

                    @Override
                    public void onPlay() {
                        try {
                            PlayerStart(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.onPlay();
                    }

                    @Override
                    public void onStop() {
                        PlayerStop();
                        super.onStop();
                    }
                });
                mMediaSession.setActive(true);
            }
        }
        // Starts a Bluetooth device scan. ACTION_FOUND is in the receiver's filter, but the
        // receiver acts only on ACL connect and disconnect.
        if(mBluetoothAdapter!=null) {
            mBluetoothAdapter.startDiscovery();
        }
        PlayerStatus=PlayerStatuses.Stopped;
        // Loading also seeds defaults and broadcasts the list, so clients get stations even on
        // first run.
        LoadRadioStationsList();
        setTotalDownloadedMBText(Total_MB_Recived);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        // Publishes the initial stopped state, track info and notification before any client asks
        // for them.
        onPlaybackStopped();

        // A service cannot show the permission dialog itself, so it opens MainActivity with the
        // request extra and leaves the prompt to the activity.
        int PermissionState=ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) ;
        if(PermissionState != PackageManager.PERMISSION_GRANTED){
            Intent Intt=new Intent(this,MainActivity.class);
            Intt.putExtra(PERMISSION_READ_PHONE_STATE_REQEST,true);
            startActivity(Intt);
        }
    }
    /**
     * Created lazily in Initialise. Only one of mRemoteControlClient and mMediaSession is ever
     * non-null, depending on the API level.
     */
    AudioManager mAudioManager=null;
    RemoteControlClient mRemoteControlClient=null;
    MediaSession mMediaSession=null;
    /**
     * Repeated calls are harmless: the isHeld checks stop a second acquire or release. The Wi-Fi
     * lock is made non-reference-counted so one release frees it whatever the acquire count. The
     * off branch tolerates locks that were never created.
     */
    @SuppressLint("Wakelock")
    private void setWakeLock(boolean OnOff){
        if(OnOff){
            mWifiLock.setReferenceCounted(false);
            if(!mWifiLock.isHeld()){
                mWifiLock.acquire();
            }
            if(!mWakeLock.isHeld()){
                mWakeLock.acquire();
                Log.v("WakeLock","WakeLock is ON.");
            }
        }
        else{
            if(mWifiLock==null){
                Log.w("WiFiLock","mWifiLock was not created previously");
            }
            else{
                if(mWifiLock.isHeld()){
                    mWifiLock.release();
                }
            }
            if(mWakeLock==null){Log.w("wakeLock","wakeLock was not created previously");}
            else{
                if(mWakeLock.isHeld()){
                    mWakeLock.release();
                    Log.v("WakeLock","WakeLock is OFF.");
                }
            }
        }
    }

    /**
     * Reacts to system audio focus changes for the stream. Transient losses and ducking lower the
     * volume to 0.1, a permanent loss mutes and then stops, and a regained focus restores the
     * volume or restarts the stream.
     */
    AudioManager.OnAudioFocusChangeListener AFListner=new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            switch (i){
                case AudioManager.AUDIOFOCUS_GAIN:
                    // The delayed task runs on the looper of the thread that delivered the focus
                    // change, and it can block there for the whole A2DP wait.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Resumes only when there is no call, no reconnect timer, and, for a
                            // Bluetooth autostart, A2DP routing to a connected device. isBTA2dpOn
                            // is evaluated first, so with the device connected but A2DP off it
                            // polls up to about 10 seconds even for a manual start.
                            if(!(isOnPhoneCall||((!isBTA2dpOn(A2DP_WaitMS)||!isBTConnected)&&isBTAutostarted))&&(AutoPlayOnHostCombackTimer==null)) {
                                try {
                                    if(!isPlaying) {
                                        PlayerStart(isBTAutostarted);
                                    }else{
                                        NAP.setVolume(1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },1000);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if(isPlaying){
                        NAP.setVolume(0.1f);
                    }
                    break;
                // The volume is muted at once. The stop waits one second and is skipped during a
                // call, because PhoneStateReciver handles that case and will resume after it.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if(isPlaying) {
                        NAP.setVolume(0f);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPlaying&&!isOnPhoneCall) {
                                PlayerStop();
                            }
                            Log.v("AFListner", "AUDIOFOCUS_LOSS." + "\nisPlaying:" + isPlaying + "\nisOnPhoneCall:" + isOnPhoneCall);
                        }
                    }, 1000);

                    Log.v("AFListner", "AUDIOFOCUS_LOSS." + "\nisPlaying:" + isPlaying + "\nisOnPhoneCall:" + isOnPhoneCall);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(isPlaying){
                        NAP.setVolume(0.1f);
                    }
                    break;
            }
        }
    };

    BroadcastReceiver NotifyControlButtonsReciver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("com.OnlineRadioPlayer.NotifyButtonsEvent")){
                byte Action=intent.getByteExtra("Action", (byte)0x00);
                // Unknown or missing Action bytes default to 0 and match no case, so they are
                // ignored.
                switch (Action){
                    case 0x01:
                        switchToPrevStation();
                        break;
                    case 0x02:
                        PlayPauseOnClick();
                        break;
                    case 0x03:
                        switchToNextStation();
                        break;
                }
                //Если отключаются наушники
            }else if ( intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Headphone unplugging stops playback only when the autoplay preference is on.
                // Pending resume after a call is always cancelled, so a call ending later does not
                // restart into the speaker.
                if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                    if (isPlaying) {
                        PlayerStop();
                    }
                }
                RestartPlayerAftetPHC=false;
            }
        }
    };

    /**
     * Turns PHONE_STATE broadcasts into call start and end events. It pauses playback for the call
     * and resumes it afterwards when the conditions below allow.
     */
    BroadcastReceiver PhoneStateReciver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equals("android.intent.action.PHONE_STATE")){
                String phonestate=intent.getExtras().getString("state");
                // Any unrecognised state string counts as idle.
                int state=TelephonyManager.CALL_STATE_IDLE;
                if(phonestate.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    state=TelephonyManager.CALL_STATE_IDLE;
                }
                else if(phonestate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                    state=TelephonyManager.CALL_STATE_OFFHOOK;
                }
                else if(phonestate.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                    state=TelephonyManager.CALL_STATE_RINGING;
                }
                onCallStateChanged(context, state);
            }
        }
        // Starts at idle and is kept per receiver instance. An idle broadcast right after
        // registration is therefore ignored, and repeated broadcasts of the same state do nothing.
        private int lastState=TelephonyManager.CALL_STATE_IDLE;
        public void onCallStateChanged(Context context, int state) {
            if(lastState==state){
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    onCallStarted(context);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Going off-hook after ringing means an incoming call was answered, and the
                    // call was already handled at ringing. Idle straight to off-hook is an
                    // outgoing call and counts as a start.
                    if(lastState!=TelephonyManager.CALL_STATE_RINGING){
                        onCallStarted(context);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    onCallEnded(context);
                    break;
            }
            lastState=state;
        }
        // Records whether playback was running, so that only calls which interrupted playback are
        // resumed afterwards.
        protected void onCallStarted(Context context) {
            Log.v("PhoneStateListner", "onCallStarted.\nisPlaying:" + isPlaying);
            isOnPhoneCall=true;
            if(isPlaying) {
                RestartPlayerAftetPHC = true;
                PlayerStop();
            }
            else{
                RestartPlayerAftetPHC=false;
            }
            Log.v("PhoneStateListner", "onCallStarted.\nRestartPlayerAftetPHC:" + RestartPlayerAftetPHC);
        }


        // The call flag is cleared right away. Resuming happens after a one-second delay, and only
        // if the call interrupted playback, the stream is still stopped, no reconnect timer runs,
        // and either the start was manual or the Bluetooth device is connected with A2DP routing.
        protected void onCallEnded(Context context) {
            Log.v("PhoneStateListner", "onCallEnded.\nisPlaying:" + isPlaying+ "\nRestartPlayerAftetPHC:"+RestartPlayerAftetPHC+"\nisBTConnected:"+isBTConnected+"\nisBluetoothA2dpOn:"+mAudioManager.isBluetoothA2dpOn() +"\nisBTAutostarted:"+isBTAutostarted+"\nAutoPlayOnHostCombackTimer:"+(AutoPlayOnHostCombackTimer!=null));
            isOnPhoneCall=false;
            // The waits run on their own thread so onReceive returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Возобновляем, если воспроизведение прервал звонок, BlueTooth наушники подключены или запуск был не от BlueTooth, и AutoPlayOnHostCombackTimer==null
                        if (RestartPlayerAftetPHC&&!isPlaying&&((isBTA2dpOn(A2DP_WaitMS)&&isBTConnected)||!isBTAutostarted)) {
                            // The timer check comes first because a reconnect in progress will
                            // itself restart playback.
                            if(AutoPlayOnHostCombackTimer==null) {
                                Thread.sleep(1000);
                                if(!isPlaying) {
                                    PlayerStart(isBTAutostarted);
                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // Always cleared after the attempt, whether or not playback resumed, so one
                    // call can trigger at most one resume.
                    RestartPlayerAftetPHC=false;
                }
            }).start();
        }
    };
    /**
     * Reacts only to the device whose address equals AP_DEVICE_ADDRESS, compared case-insensitively.
     * The autoplay wait runs on its own thread so onReceive returns at once. It sleeps
     * SleepTimeOnBTConnect seconds, then waits up to A2DP_WaitMS for A2DP routing.
     */
    BroadcastReceiver BluetoothStateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String Action=intent.getAction();
            // Some broadcasts may carry no device, in which case the address stays empty.
            BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String DeviceAddress="";
            if(device!=null){
                DeviceAddress=device.getAddress();
            }
            if(Action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){//Если BlueTooth устройство подключено
                if(DeviceAddress.equalsIgnoreCase(AP_DEVICE_ADDRESS)){
                    isBTConnected=true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The autoplay preference (default on) gates the start. After the
                                // sleep, the call and playing checks are repeated, because state
                                // may have changed meanwhile.
                                if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                                    Thread.sleep(SleepTimeOnBTConnect * 1000);
                                    if (!isOnPhoneCall&&!isPlaying) {
                                        if (isBTA2dpOn(A2DP_WaitMS)&&AutoPlayOnHostCombackTimer==null) {
                                            if(!isPlaying) {
                                                PlayerStart(true);
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            Thread.currentThread().interrupt();
                        }
                    }).start() ;
                    UpdatePlayerNotify();
                }
            }
            else if(Action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)||Action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){//Если BlueTooth устройство отключено
                // Stops only for the configured device and only with autoplay on, mirroring the
                // connect path, and cancels a pending resume after a call.
                if(DeviceAddress.equalsIgnoreCase(AP_DEVICE_ADDRESS)){
                    isBTConnected=false;
                    if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                        if (isPlaying) {
                            PlayerStop();
                        }
                    }
                    UpdatePlayerNotify();
                    RestartPlayerAftetPHC=false;
                }
            }
        }
    };
    /**
     * Receives the headset and A2DP proxies requested asynchronously in Initialise. It then checks
     * the devices already connected at that moment, so a device paired before the service started
     * can still trigger autoplay.
     */
    BluetoothProfile.ServiceListener BlueToothListener=new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            try {
                Log.d("BlueToothListener", "BluetoothProfile onServiceConnected " + proxy);
                if (proxy instanceof BluetoothHeadset) {
                    DeviceHeadsetProxy = (BluetoothHeadset) proxy;
                } else if (proxy instanceof BluetoothA2dp) {
                    DeviceA2DPProxy = (BluetoothA2dp) proxy;
                }
                // Each profile delivers its own callback, so a device connected on both headset
                // and A2DP is handled twice. The isPlaying checks keep that to one start.
                List<BluetoothDevice> ConnectedDevices = proxy.getConnectedDevices();
                for (BluetoothDevice tDevice : ConnectedDevices) {
                    Log.d("BlueToothListener", "BluetoothDevice found :" + tDevice);
                    int DeviceState = -1;
                    // The connection state is read through whichever stored proxy this callback
                    // delivered; any other proxy leaves it at -1 and matches neither branch.
                    if (proxy == DeviceHeadsetProxy) {
                        DeviceState = DeviceHeadsetProxy.getConnectionState(tDevice);
                    } else if (proxy == DeviceA2DPProxy) {
                        DeviceState = DeviceA2DPProxy.getConnectionState(tDevice);
                    }
                    if (DeviceState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("PlayerService", "Found connected device:" + tDevice.getName());
                        if (tDevice.getAddress().equalsIgnoreCase(AP_DEVICE_ADDRESS)) {
                            isBTConnected=true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                                            if(!isOnPhoneCall&&!isPlaying) {
                                                if (isBTA2dpOn(A2DP_WaitMS)&&AutoPlayOnHostCombackTimer==null) {
                                                    // Unlike the ACL receiver, this path waits for A2DP
                                                    // first and sleeps afterwards.
                                                    Thread.sleep(SleepTimeOnBTConnect * 1000);
                                                    if(!isPlaying) {
                                                        PlayerStart(true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    Thread.currentThread().interrupt();
                                }
                            }).start();
                        }
                    }
                    else if(DeviceState==BluetoothProfile.STATE_DISCONNECTING||DeviceState==BluetoothProfile.STATE_DISCONNECTED){//Устройство отключено
                        // Stops only for the configured device and, as elsewhere, only when
                        // autoplay is enabled.
                        if (tDevice.getAddress().equalsIgnoreCase(AP_DEVICE_ADDRESS)) {
                            isBTConnected=false;
                            if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                                if(isPlaying){
                                    PlayerStop();
                                }
                            }
                            isBTConnected=false;
                            RestartPlayerAftetPHC=false;
                        }
                    }
                    Log.d("BlueToothListener", "BluetoothHeadset connectionState " + DeviceState);
                }
            }
            catch (Exception e){
            }
        }
        // Both proxies are cleared whichever profile disconnected.
        @Override
        public void onServiceDisconnected(int profile) {
            DeviceHeadsetProxy=null;
            DeviceA2DPProxy=null;
        }
    };

    /**
     * Acts as a toggle. While a reconnect timer runs, a press stops instead of starting, and
     * PlayerStop cancels that timer.
     */
    private void PlayPauseOnClick(){
        if ((!isPlaying)&&(AutoPlayOnHostCombackTimer == null)) {
            try {
                PlayerStart(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            PlayerStop();
        }
    }
    /**
     * Idempotent teardown, also called at the start of every PlayerStart. It is synchronized with
     * PlayerStart and isBTA2dpOn on the service instance, so a stop waits for a running start or
     * A2DP poll to finish.
     */
    private synchronized void PlayerStop(){
        // Adds this session's megabytes to the persisted total and reads it back, then zeroes the
        // session. A second call adds 0, so repeated stops do not double count.
        setTotalMBRecived(Total_MB_Recived + Session_MB_Recived);
        Total_MB_Recived=getTotalMBRecived();
        Session_MB_Recived=0;
        try {
            // NAP is set to null even when Stop or release throws, so the next start always gets a
            // fresh player.
            if (NAP != null) {
                NAP.Stop();
                if (NAP != null) {
                    NAP.release();
                }
                NAP = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        isPlaying=false;
        PlayerStatus=PlayerStatuses.Stopped;
        // Stopping also ends auto-reconnect. That is why the connection-lost handler calls
        // PlayerStop before starting a new reconnect timer.
        if(AutoPlayOnHostCombackTimer!=null){
            AutoPlayOnHostCombackTimer.cancel();
            AutoPlayOnHostCombackTimer=null;
        }
        if(StatisticUpdateTimer!=null){
            StatisticUpdateTimer.cancel();
            StatisticUpdateTimer=null;
        }
        // Each stop clears Bluetooth-autostart mode. Station switching saves the flag beforehand
        // to keep it.
        isBTAutostarted=false;
        // Publishes an empty track with the station name as album, which also refreshes the
        // notification and sends TRACK_DATA_UPDATE.
        onTrackChanged("","",GetSelectedStationName(),0,0,0,0);
        onPlaybackStopped();
        setWakeLock(false);
        // Focus is abandoned last, so no focus callback sees a half-stopped player.
        mAudioManager.abandonAudioFocus(AFListner);
    }
    /**
     * Starts the selected station. It stops any current playback, requests audio focus, validates
     * the URL and network, then creates a NetworkAudioPlayer wired to this service's status,
     * metadata and completion handlers and starts a one-second statistics timer. Each failure ends
     * in the stopped state with a toast.
     */
    private synchronized void PlayerStart(Boolean BTAutoStart) throws IllegalArgumentException,SecurityException,IllegalStateException,IOException{
        PlayerStop();
        // If focus is refused, the method returns with everything already stopped and no toast, so
        // callers see a stopped player.
        int RequestAFRes=mAudioManager.requestAudioFocus(AFListner,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if(RequestAFRes!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            Log.v("MAIN", "PlayerStart. Can't requestAudioFocus. Focus not GRANTED!!!");
            return;
        }
        setWakeLock(true);
        Total_MB_Recived=getTotalMBRecived();
        Session_MB_Recived=0;
        StreamURL=GetSelectedStationURL();
        // Set after PlayerStop, which cleared it, so the new session keeps the mode its caller
        // asked for.
        isBTAutostarted=BTAutoStart;
        URL url=null;
        // An empty or blank URL and a malformed one both leave url null and lead to the
        // incorrect-URL toast.
        try{
            if(StreamURL.trim().length()>0){
                url = new URL(StreamURL);
            }
        }
        catch(Exception e){
            url=null;
        }
        if(isInternetAvailable(this)) {
            if (url != null) {
                if (AutoPlayOnHostCombackTimer != null) {
                    AutoPlayOnHostCombackTimer.cancel();
                    AutoPlayOnHostCombackTimer = null;
                }
                NAP = new NetworkAudioPlayer(url);
                // ICY metadata must be enabled for the metadata listener below to receive stream
                // titles.
                NAP.setProcessIcyMetadata(true);
                NAP.setPlaybackCompleteListener(new OnPlaybackComplete() {
                    @Override
                    public void PlaybackComplete(boolean WithError, int ErrorCode) {
                        //0 - Finished(normal),4-Internet connection failed
                        //1 - HostUnrechable( - Connection could not be established.)
                        //2 - Incorrect stream type
                        if(WithError){
                            // PlayerStop has to run before StartAutoPlayOnHostComBack, because
                            // PlayerStop cancels and nulls AutoPlayOnHostCombackTimer and would kill
                            // a timer started earlier.
                            if(ErrorCode==NetworkAudioPlayer.ERROR_CONNECTION_LOST){
                                PlayerStop();
                                StartAutoPlayOnHostComBack();
                            }
                            else{
                                PlayerStop();
                                if(ErrorCode==NetworkAudioPlayer.ERROR_HOST_IS_UNREACHABLE){
                                    Log.e("PlayerService",getResources().getString(R.string.host_is_unreachable)+".");
                                    MakeToast(getResources().getString(R.string.host_is_unreachable)+".");
                                }
                                else if(ErrorCode==NetworkAudioPlayer.ERROR_UNSUPORTED_STREAM_FORMAT){
                                    Log.e("PlayerService",getResources().getString(R.string.unsuported_stream_format)+".");
                                    MakeToast(getResources().getString(R.string.unsuported_stream_format)+".");
                                }
                                else{
                                    Log.e("PlayerService",getResources().getString(R.string.playback_error)+".");
                                    MakeToast(getResources().getString(R.string.playback_error)+".");
                                }
                            }
                            // A state broadcast is sent on every completion, with or without
                            // error, after PlayerStop has set the stopped status.
                            SendPlayerStateBroadcast();
                        }
                        else{
                            SendPlayerStateBroadcast();
                        }
                    }
                });
                NAP.setStateChangeListener(new OnStateChange() {
                    @Override
                    public void StateChange(boolean Conecting, boolean Buffering, boolean Playing, boolean WithError) {
                        // Only a real status change triggers OnPlayerStatusChanged, so repeated
                        // callbacks with the same flags do not rebuild the notification.
                        PlayerStatuses OldPlayerStatus=PlayerStatus;
                        if(WithError){
                            PlayerStatus=PlayerStatuses.Error;
                        }
                        else if(Conecting){
                            PlayerStatus=PlayerStatuses.Connecting;
                        }
                        else if(Buffering){
                            PlayerStatus=PlayerStatuses.Buffering;
                        }
                        else if(Playing){
                            PlayerStatus=PlayerStatuses.Playing;
                        }
                        else{
                            PlayerStatus=PlayerStatuses.Stopped;
                        }
                        if(OldPlayerStatus!=PlayerStatus) {
                            OnPlayerStatusChanged();
                        }
                    }
                });
                NAP.setMetadataUpdateListener(new OnMetadataUpdate() {
                    @Override
                    public void MetadataUpdate(String Album, String Title, String Artist) {
                        // The player reports album, title and artist in that order, while
                        // onTrackChanged takes title, artist and album. The arguments are
                        // reordered here, and an empty album falls back to the station name.
                        onTrackChanged(Title,Artist,Album,0,0,0,0);
                    }
                });
                // Published before Play, so the session and notification show the stream as
                // active, with the connecting status, during connection.
                onPlaybackStarted();
                NAP.setVolume(1);
                NAP.Play();
                isPlaying = true;
                StatisticUpdateTimer = new Timer();
                StatisticUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if(isPlaying&&(NAP!=null)) {
                                // Bytes are converted to megabytes by dividing by 1,048,576; for
                                // example, 5,242,880 bytes gives 5.0 MB. Clients receive the
                                // lifetime total plus this figure every second, starting at once.
                                Session_MB_Recived = (float) NAP.getTotalBytesReaded() / (1024f * 1024f);
                                setTotalDownloadedMBText(Total_MB_Recived+Session_MB_Recived);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 1000);
            }else{
                PlayerStop();
                Log.e("PlayerService",getResources().getString(R.string.incorrect_stream_url)+".");
                MakeToast(getResources().getString(R.string.incorrect_stream_url)+".");
            }
        }
        else{
            PlayerStop();
            Log.e("PlayerService",getResources().getString(R.string.no_internet_connection)+".");
            MakeToast(getResources().getString(R.string.no_internet_connection)+".");
        }
    }
    /**
     * Returns false at once without a connected device or AudioManager. Otherwise it polls every
     * 100 ms. With 10000 ms, timeOutCount is 100, and the count <= check allows up to 101 sleeps,
     * about 10.1 seconds. A disconnect during the wait ends it with false.
     */
    private synchronized boolean isBTA2dpOn(int TimeOutMillis){
        boolean a2dpState=false;
        int timeOutCount=TimeOutMillis/100;
        if((mAudioManager!=null)&&isBTConnected) {
            a2dpState = (mAudioManager.isBluetoothA2dpOn() && isBTConnected);
            int count = 0;
            while (!a2dpState && count <= timeOutCount) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
                a2dpState = (mAudioManager.isBluetoothA2dpOn() && isBTConnected);
            }
        }
        return a2dpState;
    }
    /**
     * Polls the stream host once a second after a one-second delay, with no retry limit, until the
     * host answers, the service stops, or a start or stop cancels the timer. A Timer runs ticks
     * one after another, so a slow probe of up to 10 seconds delays the next tick.
     */
    private void StartAutoPlayOnHostComBack(){
        ReconnectionRetryCount=0;
        AutoPlayOnHostCombackTimer=new Timer();
        AutoPlayOnHostCombackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    ReconnectionRetryCount++;
                    if(isHostRechable(StreamURL)) {
                        // The timer is cancelled and nulled before PlayerStart, because the start
                        // conditions and other paths read a non-null timer as reconnect in
                        // progress.
                        AutoPlayOnHostCombackTimer.cancel();
                        AutoPlayOnHostCombackTimer=null;
                        // The resume follows the same rules as after a call: no call in progress,
                        // and either a manual start or a connected Bluetooth device with A2DP.
                        if (!isPlaying&&!isOnPhoneCall&&((isBTA2dpOn(A2DP_WaitMS)&&isBTConnected)||!isBTAutostarted)) {
                            try {
                                if(!isPlaying) {
                                    PlayerStart(isBTAutostarted);
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    else{
                        // Only the first failed probe refreshes the notification, metadata and
                        // state, so the AutoReconnect text appears once without a broadcast every
                        // second.
                        if(ReconnectionRetryCount<=1) {
                            UpdatePlayerNotify();
                            onTrackChanged(CurrentTrackInfo.getTrackTitle(),CurrentTrackInfo.getTrackArtist(),CurrentTrackInfo.getTrackAlbum(), 0, 0, 0, 0);
                            SendPlayerStateBroadcast();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AutoPlayOnHostCombackTimer=null;

                }
            }
        }, 1000, 1000);
    }

    /**
     * Pushes track metadata to the media session, or to the remote-control client before Lollipop,
     * with a status suffix on the album, then stores the bare values and notifies clients. For a
     * station "Jazz" while connecting, the album becomes "Jazz(" + connecting text + ")".
     */
    @SuppressLint("NewApi")
    private void onTrackChanged(String Track,String Artist,String Album,long Duration,long Position,long TrackNumberPos,long TrackCount){
        String AdditionalMessage="";
        if(PlayerStatus==PlayerStatuses.Buffering){
            AdditionalMessage=getResources().getString(R.string.buffering);
        }
        else if(PlayerStatus==PlayerStatuses.Connecting){
            AdditionalMessage=getResources().getString(R.string.connecting);
        }
        else if(PlayerStatus==PlayerStatuses.Error){
            AdditionalMessage=getResources().getString(R.string.error);
        }
        // The reconnect text replaces any status text, matching the subtext rule in
        // UpdatePlayerNotify.
        if(AutoPlayOnHostCombackTimer!=null) {
            AdditionalMessage = getResources().getString(R.string.AutoReconnect);
        }
        if(Album.length()<=0){
            Album=GetSelectedStationName();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RemoteControlClient.MetadataEditor ed=mRemoteControlClient.editMetadata(true);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,Track);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,Artist);
            if(Album.length()>0){
                if(AdditionalMessage.length()>0) {
                    ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, Album + "(" + AdditionalMessage + ")");
                }
                else{
                    ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, Album);
                }
            }
            else{
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,AdditionalMessage);
            }
            ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,Duration);
            ed.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,TrackNumberPos);
            ed.apply();
        }
        else{
            MediaMetadata.Builder ed=new MediaMetadata.Builder();
            ed.putString(MediaMetadata.METADATA_KEY_TITLE, Track);
            ed.putString(MediaMetadata.METADATA_KEY_ARTIST, Artist);
            if(Album.length()>0){
                if(AdditionalMessage.length()>0) {
                    ed.putString(MediaMetadata.METADATA_KEY_ALBUM, Album + "(" + AdditionalMessage + ")");
                }
                else{
                    ed.putString(MediaMetadata.METADATA_KEY_ALBUM, Album);
                }
            }
            else{
                ed.putString(MediaMetadata.METADATA_KEY_ALBUM, AdditionalMessage);
            }
            ed.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER,TrackNumberPos);
            ed.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS,TrackCount);
            ed.putLong(MediaMetadata.METADATA_KEY_DURATION,Duration);
            mMediaSession.setMetadata(ed.build());
        }
        // The stored album never carries the suffix, so OnPlayerStatusChanged can pass it back in
        // without the suffixes piling up.
        CurrentTrackInfo.setTrackAlbum(Album);
        CurrentTrackInfo.setTrackArtist(Artist);
        CurrentTrackInfo.setTrackTitle(Track);
        UpdatePlayerNotify();
        SendTrackDataUpdateBroadcast();
    }

    /**
     * Publishes the stopped state to the media session only while the Bluetooth device is
     * connected. The track info is always reset to the station name, the notification refreshed,
     * and the state broadcast.
     */
    @SuppressLint("NewApi")
    private void onPlaybackStopped()
    {
        if (isBTConnected) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mRemoteControlClient.setPlaybackState(PlaybackState.STATE_STOPPED);
                }
                else{
                    mRemoteControlClient.setPlaybackState(PlaybackState.STATE_STOPPED,0,1.0f);
                }
            }
            else{
                PlaybackState state = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
                        .setState(PlaybackState.STATE_STOPPED,PlaybackState.PLAYBACK_POSITION_UNKNOWN,1.0f, SystemClock.elapsedRealtime())
                        .build();
                mMediaSession.setPlaybackState(state);
            }
        }
        CurrentTrackInfo.Reset();
        CurrentTrackInfo.setTrackAlbum(GetSelectedStationName());
        UpdatePlayerNotify();
        SendPlayerStateBroadcast();
    }
    /**
     * Unlike onPlaybackStopped, this always publishes the playing state, whatever the Bluetooth
     * connection.
     */
    @SuppressLint("NewApi")
    private void onPlaybackStarted()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mRemoteControlClient.setPlaybackState(PlaybackState.STATE_PLAYING);
            }
            else{
                mRemoteControlClient.setPlaybackState(PlaybackState.STATE_PLAYING,0,1.0f);
            }
        }
        else{
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(PlaybackState.STATE_PLAYING,PlaybackState.PLAYBACK_POSITION_UNKNOWN,1.0f, SystemClock.elapsedRealtime())
                    .build();
            mMediaSession.setPlaybackState(state);
        }
        CurrentTrackInfo.Reset();
        CurrentTrackInfo.setTrackAlbum(GetSelectedStationName());
        UpdatePlayerNotify();
        SendPlayerStateBroadcast();
    }
    /**
     * Called on each real status change, it refreshes the notification and re-sends the current
     * track, so the album suffix follows the new status.
     */
    private void OnPlayerStatusChanged(){
        UpdatePlayerNotify();
        onTrackChanged(CurrentTrackInfo.getTrackTitle(),CurrentTrackInfo.getTrackArtist(),CurrentTrackInfo.getTrackAlbum(), 0, 0, 0, 0);
        SendPlayerStateBroadcast();
    }

    @Override
    public void onDestroy() {
        PreDestroyFinalisation();
        super.onDestroy();
    }
    /**
     * Returns null, so the service cannot be bound. A bind request still triggers a list
     * broadcast.
     */
    @Override
    public IBinder onBind(Intent intent) {
        NotifyRadioListChanged();
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before Initialise, because the Bluetooth proxy callbacks it triggers compare
        // device addresses against this value.
        AP_DEVICE_ADDRESS=PreferenceManager.getDefaultSharedPreferences(this).getString("pref_player_autoplay_dev_name", "");
        // Set before Initialise, so toasts and notification strings built during it use the stored
        // language.
        updateLanguage(this, PreferenceManager.getDefaultSharedPreferences(this).getString("prefs_locale", "EN"));
        Initialise();
        NotifyRadioListChanged();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-sends status, track and traffic figures, so a UI that starts the
        // service gets in sync at once.
        SendPlayerStateBroadcast();
        SendTrackDataUpdateBroadcast();
        setTotalDownloadedMBText(Total_MB_Recived+Session_MB_Recived);
        // A start flagged DEVICE_CONNECTED marks the Bluetooth device as connected and autoplays
        // after the sleep delay. If a call is in progress, it only sets the resume flag, so the
        // call-end handler starts playback later.
        if ((intent != null)&&intent.hasExtra(BM_START_PARAM_DEVICE_CONNECTED)) {
            if(intent.getExtras().getBoolean(BM_START_PARAM_DEVICE_CONNECTED,false)) {
                Log.d("PlayerService", "onStartCommand BM_START_PARAM_DEVICE_CONNECTED received.");
                Toast.makeText(this, "Player started.", Toast.LENGTH_SHORT).show();
                isBTConnected=true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if(PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("pref_player_autoplay",true)) {
                                Thread.sleep(SleepTimeOnBTConnect * 1000);
                                if (isOnPhoneCall) {
                                    RestartPlayerAftetPHC = true;
                                } else if (!isPlaying) {
                                    if (isBTA2dpOn(A2DP_WaitMS)&&AutoPlayOnHostCombackTimer==null&&!isPlaying) {
                                        PlayerStart(true);
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        Thread.currentThread().interrupt();
                    }
                }).start();
            }
        }
        UpdatePlayerNotify();
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // reloads everything, but playback is not resumed.
        return START_STICKY;
    }
    /**
     * Returning false means onRebind is not used for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }


    /**
     * Local broadcasts stay inside the app process. Every outgoing message in this service goes
     * through here.
     */
    private void sendMessage(Intent I) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(I);
    }

    /**
     * The MB_RECIVED extra holds the total in megabytes as a float.
     */
    private void setTotalDownloadedMBText(float MB) {
        Intent I=new Intent(BM_PLAYER_STATISTICS_UPDATE);
        I.putExtra("MB_RECIVED",MB);
        sendMessage(I);
    }

    /**
     * STATUS carries the enum as a Serializable extra. IS_ON_AUTO_RECONNECT is derived from
     * whether the reconnect timer exists. Receivers must use these key spellings exactly.
     */
    private void SendPlayerStateBroadcast(){
        Intent I = new Intent(BM_PLAYER_STATE_CHANGED);
        I.putExtra("STATUS",PlayerStatus);
        I.putExtra("IS_PAYING",isPlaying);
        I.putExtra("IS_BT_CONNECTED",isBTConnected);
        I.putExtra("IS_ON_PHONE_CALL",isOnPhoneCall);
        I.putExtra("IS_ON_AUTO_RECONNECT",(AutoPlayOnHostCombackTimer != null));
        sendMessage(I);
    }
    /**
     * Reads the bare stored values, so the album here never includes a status suffix.
     */
    private void SendTrackDataUpdateBroadcast(){
        Intent I = new Intent(BM_PLAYER_TRACK_DATA_UPDATE);
        I.putExtra("ALBUM",CurrentTrackInfo.getTrackAlbum());
        I.putExtra("ARTIST",CurrentTrackInfo.getTrackArtist());
        I.putExtra("TITLE",CurrentTrackInfo.getTrackTitle());
        sendMessage(I);
    }
    /**
     * Sends the list as a Serializable ArrayList tagged BY SERVICE. mMessageReceiver also gets
     * this action and skips non-client senders, which keeps save and notify from calling each
     * other endlessly. The null check covers calls made before Initialise creates the list.
     */
    private void NotifyRadioListChanged(){
        if(RadioStationsList!=null){
            Intent I=new Intent(BM_PLAYER_STATION_LIST_CHANGED);
            I.putExtra("BY","SERVICE");
            I.putExtra("LIST",RadioStationsList);
            sendMessage(I);
        }
    }
    /**
     * The index is read back from preferences, so the broadcast reflects what was actually
     * committed.
     */
    private void NotifyRadioIndexChanged(){
        Intent I=new Intent(BM_PLAYER_STATION_INDEX_CHANGED);
        I.putExtra("BY","SERVICE");
        I.putExtra("INDEX",getSelectedRadioStation());
        sendMessage(I);
    }
}
