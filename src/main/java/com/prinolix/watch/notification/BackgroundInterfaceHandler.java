/*
 * Turns events from the watch service library into actions on the phone. The constructor takes the
 * ICDServiceImpl singleton, registers this object and an out-of-range listener with it, and starts
 * the service. Watch button presses arrive in onCommand, which chooses between a camera shutter
 * press, a find-my-phone sound and dispatched media keys, based on Util.setExtraCommand and the
 * shared preferences. Connection trouble opens a recovery screen while the app is in the
 * foreground. In the background, a GATT busy error instead posts a notification, and that
 * notification is cancelled on CONNECTED. The out-of-range alert player is shared by oorListener
 * and AlertIntervalTimer, and the synchronized code guards it with the oorListener object's
 * monitor.
 */
package com.prinolix.watch.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.prinolix.watch.R;
import com.prinolix.watch.activity.BTRecoveryDialog;
import com.prinolix.watch.activity.BluetoothDeactivatedActivity;
import com.prinolix.watch.activity.ConnectionTroubleMessageActivity;
import com.prinolix.watch.activity.DeviceScanActivity;
import com.prinolix.watch.activity.MainActivity;
import com.prinolix.watch.activity.OADRecoveryStepsActivity;
import com.prinolix.watch.activity.RecoveryStepsActivity;
import com.prinolix.watch.api.CDEnums;
import com.prinolix.watch.api.CDPeripheral;
import com.prinolix.watch.api.ICDService;
import com.prinolix.watch.api.ICDServiceCallbacks;
import com.prinolix.watch.api.ICDServiceCallbacks_v2;
import com.prinolix.watch.api.ICDServiceImpl;
import com.prinolix.watch.application.CDApplication;
import com.prinolix.watch.fragment.Camera2Fragment;
import com.prinolix.watch.fragment.CameraFragment;
import com.prinolix.watch.utilities.AnalyticSDKUtil;
import com.prinolix.watch.api.utilities.DevInfo;
import com.prinolix.watch.utilities.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the service callbacks and owns the phone-side audio, notification and activity launches
 * that they trigger.
 */
public class BackgroundInterfaceHandler implements ICDServiceCallbacks {
    private static final String TAG = BackgroundInterfaceHandler.class.getSimpleName();

    /**
     * Filled in by the constructor. It is used for the active peripheral in onCommand and for
     * removing the listener in stop.
     */
    private ICDService mCDLib = null;
    /**
     * Set true in findMyPhone and cleared in onPostExecute on the main thread, so only one
     * find-my-phone sound runs at a time. While it is true, COMMAND_2 in the three-button mapping
     * will not skip a track.
     */
    private boolean mIsFindMyPhoneRunning = false;
    private Context mContext;
    /**
     * The same id is used to post in giveErrorNotif and to cancel in onConnectionStateChange, so a
     * repeated error replaces the earlier notification and a reconnect removes it.
     */
    private static final int STATUS_BAR_CONNECTION_STATE_ID = 2015;
    AudioManager audioManager;
    /**
     * Replaced on each alert. onOORAlert and the timer task touch it while holding the oorListener
     * monitor.
     */
    MediaPlayer outOfRangeAlertPlayer;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Stays null until giveErrorNotif first runs, so before that a CONNECTED event has nothing to
	 * cancel.
	 */
	private NotificationManager mNotificationHandler;

    // AudioFocus listener that completely ignores the current state of the other audio player(s).
    AudioManager.OnAudioFocusChangeListener audioListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes are ignored, so losing focus does not stop or lower the find-my-phone
        // sound.
        public void onAudioFocusChange (int focusChange){}
    };

    /**
     * Because onOORAlert is a synchronized method, it locks this listener object, which is the
     * same lock that AlertIntervalTask takes.
     */
    ICDServiceCallbacks_v2.OnOORAlertChangeListener oorListener = new ICDServiceCallbacks_v2.OnOORAlertChangeListener(){
        // OOR Alert Listener to twiddle with the background Apps audio.
        @Override
        public synchronized void onOORAlert(CDPeripheral peripheral){

            // The previous loop is stopped and released before it is replaced, so repeated alerts
            // do not stack players. Each call still starts its own timer.
            if( outOfRangeAlertPlayer != null){
                outOfRangeAlertPlayer.stop();
                outOfRangeAlertPlayer.release();
            }
            // Looping means the sound only ends through onOORAlertCancel or the timer.
            outOfRangeAlertPlayer = MediaPlayer.create(mContext,R.raw.cookoo);
            outOfRangeAlertPlayer.setLooping(true);

            // The player field must be assigned before the timer is built, because
            // AlertIntervalTimer captures outOfRangeAlertPlayer as it is constructed. Thirty
            // seconds becomes a delay of 30000 ms.
            outOfRangeAlertPlayer.start();

            // Stop playing the Oor Alert after 30 secs.
            new AlertIntervalTimer(30); // 30 seconds.
        }

        @Override
        public void onOORAlertCancel(CDPeripheral peripheral){
            // This only stops the player. The reference is kept and gets released on the next
            // onOORAlert.
            if( outOfRangeAlertPlayer != null){
                outOfRangeAlertPlayer.stop();
            }
        }
    };

    /**
     * The handler is registered for callbacks before the service is started, and the out-of-range
     * listener is added after that.
     */
    public BackgroundInterfaceHandler(Context context) {
        mContext = context;
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mCDLib = ICDServiceImpl.getInstance();
        mCDLib.registerCallback(this);
        mCDLib.startCDService(mContext);
        mCDLib.registerOnOORListener(oorListener);

    }

    /**
     * Only the out-of-range listener is removed here. The callback registration made in the
     * constructor is left in place.
     */
    public void stop() {
        if (mCDLib != null) {
            mCDLib.unregisterOnOORListener(oorListener);
        }
    }

    public ICDService getCDLibInstance() {
        return mCDLib;
    }

    // Error Handle Method
    public void onHandleError(CDEnums.CDError error) {

    }

    public void onAcknowledge(){

    }

    /**
     * API 19 and above use the public AudioManager.dispatchMediaKeyEvent. Older versions reach the
     * hidden audio service through reflection. Any exception is printed and swallowed, so a failed
     * dispatch just means the press has no effect.
     */
    private void handleMediaKeyEvent(KeyEvent keyEvent)
    {
        if (DevInfo.phoneAPIVersion() > 18)
        {
            // from API 19 on, using this call
            try
            {
                audioManager.dispatchMediaKeyEvent(keyEvent);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // from older SDK, we need to use indirection
            // call to audioService.dispatchMediaKeyEvent(keyEvent);
            try
            {
                // 1) call ServiceManager.checkService("audio") to get a binder
                IBinder ibinder = (IBinder) Class.forName("android.os.ServiceManager").getDeclaredMethod("checkService", String.class).invoke(null, "audio");
                // 2) call IAudioService serviceInterface = IAudioService.Stub.asInterface(ibinder);
                Object serviceInterface = Class.forName("android.media.IAudioService$Stub").getDeclaredMethod("asInterface", IBinder.class).invoke(null, ibinder);
                // 3) call audioService.dispatchMediaKeyEvent(keyEvent);
                Class.forName("android.media.IAudioService").getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class).invoke(serviceInterface, keyEvent);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether any app is playing music on the device, not only this app.
     */
    private boolean isMusicPlaying(){
        if(audioManager.isMusicActive()){
            return true;
        } else {
            return false;
        }
    }

    /**
     * The analytics event reflects the state before the toggle, so playing music logs music.pause.
     * A down event and then an up event with the same timestamp form one full press of the
     * play/pause key.
     */
    private void playPauseMusic() {

        long eventtime = SystemClock.uptimeMillis();

        if(isMusicPlaying()){
            AnalyticSDKUtil.onEvent("music.pause");
        }else{
            AnalyticSDKUtil.onEvent("music.play");
        }

        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        handleMediaKeyEvent(downEvent);

        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        handleMediaKeyEvent(upEvent);
    }

    /**
     * Sends the same key press as nextTrack, but also logs a music.skip event.
     */
    private void skipTrack() {

        long eventtime = SystemClock.uptimeMillis();
        AnalyticSDKUtil.onEvent("music.skip");
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        handleMediaKeyEvent(downEvent);

        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        handleMediaKeyEvent(upEvent);
    }

    private void nextTrack() {

        long eventtime = SystemClock.uptimeMillis();
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        handleMediaKeyEvent(downEvent);

        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        handleMediaKeyEvent(upEvent);
    }

    private void previousTrack() {

        long eventtime = SystemClock.uptimeMillis();
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        handleMediaKeyEvent(downEvent);

        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        handleMediaKeyEvent(upEvent);
    }

    /**
     * While a sound is running, further requests are ignored instead of queued.
     */
    private void findMyPhone(){
        if (!mIsFindMyPhoneRunning) {
            AnalyticSDKUtil.onEvent("watch.found");
            mIsFindMyPhoneRunning = true;
            AsyncFindMyPhone fp = new AsyncFindMyPhone();
            // The argument is not read by doInBackground.
            fp.execute("");
        }
    }

    /**
     * Maps a watch button to a phone action. Each case logs its own analytics event first, and
     * commands without a case do nothing.
     */
    public void onCommand(CDEnums.CDCommand button) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        CDPeripheral cdPeripheral = mCDLib.getActivePeripheral();

        // When this returns true for the active peripheral, a five-button mapping is used.
        // Otherwise a three-button mapping applies, where each button falls through a priority
        // list.
        if (Util.setExtraCommand(cdPeripheral)) {
            switch (button) {
                case COMMAND_1:

                    AnalyticSDKUtil.onEvent("watch.command.1");
                    // Lollipop and above use Camera2Fragment, and older versions use
                    // CameraFragment. If the camera is already showing, the shutter is pressed.
                    // Otherwise MainActivity is launched with the take-picture extra.
                    if (DevInfo.isLollipopOrAbove()){
                        if (Camera2Fragment.CameraIsActive) {
                            Camera2Fragment.forceButtonPress();
                        } else {
                            Intent cameraIntent = new Intent(mContext, com.prinolix.watch.activity.MainActivity.class);
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // NEW_TASK is required to start an activity from a context that is not
                            // an activity.
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cameraIntent.putExtra("com.prinolix.watch.take.picture",true);
                            mContext.startActivity(cameraIntent);
                        }
                    } else if(!DevInfo.isLollipopOrAbove()){
                        if (CameraFragment.CameraIsActive) {
                            CameraFragment.forceButtonPress();
                        } else {
                            Intent cameraIntent = new Intent(mContext, com.prinolix.watch.activity.MainActivity.class);
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cameraIntent.putExtra("com.prinolix.watch.take.picture",true);
                            mContext.startActivity(cameraIntent);
                        }
                    }
                    break;
                case COMMAND_2:
                    AnalyticSDKUtil.onEvent("watch.command.2");
                    // dont have the skip and just do the find function
                    findMyPhone();
                    break;
                case COMMAND_3:
                    AnalyticSDKUtil.onEvent("watch.command.3");
                    // Media control stays off unless set_music_control has been stored as true.
                    if (sp.getBoolean("set_music_control", false)) {
                        playPauseMusic();
                    }
                    break;
                case COMMAND_4:
                    AnalyticSDKUtil.onEvent("watch.command.4");
                    if (sp.getBoolean("set_music_control", false)) {
                        previousTrack();
                    }
                    break;
                case COMMAND_5:
                    AnalyticSDKUtil.onEvent("watch.command.5");
                    if (sp.getBoolean("set_music_control", false)) {
                        nextTrack();
                    }
                    break;
            }
        } else {
            switch (button) {
                case COMMAND_1:
                    AnalyticSDKUtil.onEvent("watch.command.1");

                    // Order of checks is active camera, then music control, then set_command_1.
                    // For example, with the camera closed and music control on, the button toggles
                    // playback even if set_command_1 is "1".
                    if (DevInfo.isLollipopOrAbove() && Camera2Fragment.CameraIsActive) {
                        Camera2Fragment.forceButtonPress();
                    } else if (!DevInfo.isLollipopOrAbove() && CameraFragment.CameraIsActive) {
                        CameraFragment.forceButtonPress();
                    } else if (sp.getBoolean("set_music_control",false)) {
                        playPauseMusic();
                    } else if (sp.getString("set_command_1", "0").equals("1")) { // find my phone
                        findMyPhone();
                    }
                    break;
                case COMMAND_2:
                    AnalyticSDKUtil.onEvent("watch.command.2");
                    // A skip needs music playing, music control on and no find-my-phone running.
                    // Otherwise set_command_2 decides, and because it defaults to "1", a fresh
                    // install with no music playing rings the phone.
                    if (isMusicPlaying() && sp.getBoolean("set_music_control",false) && !mIsFindMyPhoneRunning) {
                        skipTrack();
                    } else if (sp.getString("set_command_2", "1").equals("1")) { // find my phone
                        findMyPhone();
                    }
                    break;
                case COMMAND_3:
                    AnalyticSDKUtil.onEvent("watch.command.3");
                    // set_command_3 defaults to "0", so this button does nothing until the
                    // preference is set to "1".
                    if (sp.getString("set_command_3", "0").equals("1")) { // find my phone
                       findMyPhone();
                    }
                    break;
            }
        }
    }

    /**
     * Only CONNECTED is acted on, by removing the Bluetooth-busy notification. Every other state
     * is ignored.
     */
    public void onConnectionStateChange(CDPeripheral peripheral,
                                        CDEnums.CDConnectionState connectionState) {

        switch (connectionState) {
            case CONNECTED:
                if (mNotificationHandler != null) {
                    mNotificationHandler.cancel(STATUS_BAR_CONNECTION_STATE_ID);
                }
                break;
            default:
                break;
        }
    }

    public void onForgetPeripheral(CDPeripheral peripheral) {
        // TODO: handle on forget peripheral... close statusbar notification
        // but dont make it the default state
    }

    /**
     * Each discovered peripheral is sent as a broadcast carrying its name, address and bonded,
     * connected and associated flags, for whichever receiver listens for that action.
     */
    public void onDiscoveredPeripheral(CDPeripheral peripheral) {
        Intent scanStatusIntent = new Intent("com.prinolix.watch.activity.DeviceScanActivity.SCANT_CALLBACK_EVENT");
        scanStatusIntent.putExtra("name", peripheral.getName());
        scanStatusIntent.putExtra("address", peripheral.getAddress());
        scanStatusIntent.putExtra("bonded", peripheral.isBonded());
        scanStatusIntent.putExtra("connected", peripheral.isConnected());
        scanStatusIntent.putExtra("associated", peripheral.isAssociated());
        mContext.sendBroadcast(scanStatusIntent);
    }

    /**
     * Pushes the stored on/off state of each notification category to the service as the alert
     * configuration, covering eight alert types.
     */
    public void onCDServiceConnected() {
        NotifCategories categories = NotifCategories.getInstance(mContext);
        ICDService cdLibInstance = ICDServiceImpl.getInstance();
        // CALL_ALERT drives all three call-related alert types together.
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.SOCIAL_ALERT,  categories.isEnabled(NotifCategories.SOCIAL_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.PRIVATE_ALERT, categories.isEnabled(NotifCategories.PRIVATE_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.EMAIL_ALERT, categories.isEnabled(NotifCategories.EMAIL_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.SCHEDULE_ALERT, categories.isEnabled(NotifCategories.SCHEDULE_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.BATTERY_ALERT, categories.isEnabled(NotifCategories.BATTERY_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.INCOMING_CALL_ALERT, categories.isEnabled(NotifCategories.CALL_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.MISSED_CALL_ALERT, categories.isEnabled(NotifCategories.CALL_ALERT));
        cdLibInstance.setAlertConfig(CDEnums.CDAlertType.VOICEMAIL_ALERT, categories.isEnabled(NotifCategories.CALL_ALERT));
    }

    public void onCDServiceDisconnected() {
        // TODO: handle troubleshooting here (now doing nothing)
    }

    public void onEncryptionLevelChanged(CDEnums.CDEncryptionLevel encryptionLevel) {
        // TODO...do something in case encryptionLevel is something
    }

    /**
     * Only DISABLED is handled. The scan screen is closed through its static reference when that
     * reference is set.
     */
    public void onBluetoothStateChanged(CDEnums.CDBluetoothState bluetoothState) {
        if (bluetoothState.equals(CDEnums.CDBluetoothState.DISABLED)) {
            if ( DeviceScanActivity.activity != null ) {
                DeviceScanActivity.activity.finish();
                Log.d(TAG, "Finishing DeviceScan Activity");
            }
        }
    }

    @Override
    public void onUserRegistered(boolean userRegistered) {}

    @Override
    public void onOutOfRangeAlert(CDPeripheral peripheral) {
        //TODO play Phone sound and show native alert
    }

    @Override
    public void onOutOfRangeAlertCancel(CDPeripheral peripheral) {
        //TODO stop playing sound and get rid of native alert
    }

    /**
     * Plays the find-my-phone sound off the main thread and resets the running flag once it
     * finishes.
     */
    private class AsyncFindMyPhone extends AsyncTask<String, String, String> {

        public AsyncFindMyPhone() {
        }

        @Override
        protected String doInBackground(String... params) {
            // MediaPlayer.create returns null on failure. The call on mp below then throws a
            // NullPointerException, which lands in the generic catch, and the null check there
            // avoids a second one.
            MediaPlayer mp = MediaPlayer.create(mContext, R.raw.cookoo);

            // Save current volume
            int originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            try {
                // Request a transient audio focus so our noise will take precedence when media plays
                audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                // Set the Cookoo volume to be max
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                // Releases the player when the sound ends by itself.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
                // Focus and maximum volume are held for 3000 ms. After that, focus is given back
                // and the volume restored, whether or not the sound has finished.
                Thread.sleep(3000);
            }
            catch (InterruptedException e){
                // On interruption the player is stopped and released here, since it will not
                // finish on its own.
                mp.stop();
                mp.release();
            }
            catch(Exception e){
                // On any other failure the findMyPhone noise is skipped.
                Log.d(TAG, String.format("We had critical error when requestion 'Audio Focus' %s", e));
                if (mp != null)
                    mp.release();
            }
            // return audio focus back to music playing apps.
            audioManager.abandonAudioFocus(audioListener);

            // reseting volume as to not surprise people
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

            return null;
        }

        @Override
        protected void onPostExecute(String feed) {
            // Runs on the main thread after the background work returns, which allows findMyPhone
            // to start a new sound.
            mIsFindMyPhoneRunning = false;
        }
    }

    @Override
    public void onOverConnectionAttempts(CDEnums.CDConnectionTrouble troubleState) {
        // In the background, only GATT_BUSY_ERROR produces anything, a status-bar notification,
        // and every other state is dropped. In the foreground, each known state opens its own
        // recovery screen.
        Log.d(TAG, "onOverConnectionAttempts: " + troubleState.toString());
        // navigate to connection trouble message if app is in forground, give notification if it's not
        if (!CDApplication.isAppForegrounded()) {
            if (troubleState == CDEnums.CDConnectionTrouble.GATT_BUSY_ERROR) {
                giveErrorNotif();
            }
            return;
        }
        if (troubleState == CDEnums.CDConnectionTrouble.CONNECTION_TIMEOUT) {
            // The timeout message is only shown when none of the four recovery screens is already
            // up, so it does not stack on top of them.
            if (!RecoveryStepsActivity.isScreenUp() && !BluetoothDeactivatedActivity.isScreenUp()
                    && !OADRecoveryStepsActivity.isScreenUp() && !BTRecoveryDialog.isScreenUp()) {
                Intent intent = new Intent(mContext, ConnectionTroubleMessageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
        else if (troubleState == CDEnums.CDConnectionTrouble.CONNECTION_TROUBLE) {
            Intent intent = new Intent(mContext, RecoveryStepsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        else if (troubleState == CDEnums.CDConnectionTrouble.BLUETOOTH_OFF) {
            Intent intent = new Intent(mContext, BluetoothDeactivatedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        else if (troubleState == CDEnums.CDConnectionTrouble.OAD_RECONNECTION_FAILED) {
            Intent intent = new Intent(mContext, OADRecoveryStepsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        else if (troubleState == CDEnums.CDConnectionTrouble.GATT_BUSY_ERROR) {
            Intent intent = new Intent(mContext, BTRecoveryDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onBluetoothUnresponsive(CDEnums.CDConnectionTrouble troubleState) {
        // Not implemented
    }

    /*
    Notification for BT_Busy
     */
    private void giveErrorNotif(){
        // Any failure while building or posting the notification is logged and otherwise ignored.
        try{
            Intent resultIntent = new Intent(mContext, BTRecoveryDialog.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0, repeated posts reuse the same PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

            // The builder and manager are kept in fields so onConnectionStateChange can later
            // cancel this notification.
            mBuilder = new NotificationCompat.Builder(mContext);
            mNotificationHandler = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.nc_device_list_none_notif_200;
            String contentText = mContext.getResources().getString(R.string.bluetooth_off_on_message);
				// Tapping opens BTRecoveryDialog and dismisses the notification. It also plays the
				// default sound and shows the message as ticker text.
				mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
						.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_launcher)).setAutoCancel(true).setContentIntent(pIntent)
						.setSmallIcon(icon).setContentText(contentText).setTicker(contentText)
						.setDefaults(Notification.DEFAULT_SOUND);

            // The built notification goes through MainService.inChannel with default importance
            // before it is posted under the shared status-bar id.
            mNotificationHandler.notify(STATUS_BAR_CONNECTION_STATE_ID,
                    MainService.inChannel(mContext, mBuilder.build(), NotificationManager.IMPORTANCE_DEFAULT));
        } catch (Exception e){
            Log.e(TAG, "Error while posting notification");
        }
    }

    /**
     * One-shot timer. Its task runs on the Timer's own thread, stops the alert player it was
     * created for if that is still the current one, and cancels the timer so that thread ends.
     */
    public class AlertIntervalTimer {
        /**
         * Each instance creates its own Timer, and the task cancels it once it has run.
         */
        Timer timer;
        /**
         * Captured when the timer is constructed, which is right after onOORAlert assigns the new
         * player.
         */
        final MediaPlayer player = outOfRangeAlertPlayer;

        public AlertIntervalTimer(int seconds){
            timer = new Timer();
            // The delay is in milliseconds, so 30 seconds becomes 30000.
            timer.schedule(new AlertIntervalTask(), seconds * 1000);
        }

        class AlertIntervalTask extends TimerTask {
            public void run(){
                // This stops the player that was playing when the timer was created, only if it
                // is still the current alert player.
                synchronized (oorListener) {
                    // If another alert has replaced the player in the meantime, the comparison
                    // fails and this task does nothing, leaving the newer timer to stop the newer
                    // player.
                    if (player == outOfRangeAlertPlayer) {
                        player.stop();
                    }
                }
                // Cancelling the timer lets its thread end once the one task has run.
                timer.cancel();
            }
        }
    }
}
