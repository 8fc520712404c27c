// Stand-in for the Nordic DFU library's service (no.nordicsemi.android.dfu.DfuBaseService) and the
// watch's side of the transfer: it reads the init packet and the image that its Intent names,
// reports progress in proportion to the bytes read, then completion, or an error when a file is
// missing, as local broadcasts with this app's DFU actions and extras. No Bluetooth is involved.
package no.nordicsemi.android.dfu;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is concrete, unlike the Nordic library's DfuBaseService, which is abstract and needs
 * a subclass that names the notification target.
 */
public class DfuBaseService extends IntentService {
    /**
     * These actions and extras start with this app's prefix, unlike the library's, whose names
     * start with no.nordicsemi.android.dfu.
     */
    private static final String PREFIX = "com.prinolix.watch.dfu.";
    public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.BROADCAST_ERROR";
    public static final String BROADCAST_ACTION = PREFIX + "broadcast.BROADCAST_ACTION";
    public static final String EXTRA_DATA = PREFIX + "extra.EXTRA_DATA";
    public static final String EXTRA_ACTION = PREFIX + "extra.EXTRA_ACTION";
    public static final String EXTRA_FILE_PATH = PREFIX + "extra.EXTRA_FILE_PATH";
    public static final String EXTRA_INIT_FILE_PATH = PREFIX + "extra.EXTRA_INIT_FILE_PATH";
    public static final int ACTION_ABORT = 2;
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;
    public static final int PROGRESS_ABORTED = -7;
    public static final int ERROR_FILE_NOT_FOUND = 0x1000 | 0x03;
    public static final int ERROR_FILE_IO = 0x1000 | 0x04;

    private volatile boolean aborted;

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(EXTRA_ACTION, 0) == ACTION_ABORT) {
                aborted = true;
            }
        }
    };

    public DfuBaseService() {
        super("DfuBaseService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(BROADCAST_ACTION));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        aborted = false;
        File init = new File(String.valueOf(intent.getStringExtra(EXTRA_INIT_FILE_PATH)));
        File image = new File(String.valueOf(intent.getStringExtra(EXTRA_FILE_PATH)));
        send(BROADCAST_PROGRESS, PROGRESS_CONNECTING);
        if (!init.isFile() || !image.isFile()) {
            send(BROADCAST_ERROR, ERROR_FILE_NOT_FOUND);
            return;
        }
        send(BROADCAST_PROGRESS, PROGRESS_STARTING);
        long total = init.length() + image.length();
        long[] read = {0};
        int[] last = {-1};
        try {
            transfer(init, total, read, last);
            transfer(image, total, read, last);
        } catch (IOException e) {
            send(BROADCAST_ERROR, ERROR_FILE_IO);
            return;
        }
        if (aborted) {
            send(BROADCAST_PROGRESS, PROGRESS_ABORTED);
            return;
        }
        send(BROADCAST_PROGRESS, PROGRESS_DISCONNECTING);
        send(BROADCAST_PROGRESS, PROGRESS_COMPLETED);
    }

    private void transfer(File file, long total, long[] read, int[] last) throws IOException {
        byte[] buffer = new byte[Math.max(1, (int) (total / 10))];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while (!aborted && (n = in.read(buffer)) != -1) {
                read[0] += n;
                int percent = (int) (read[0] * 100 / total);
                if (percent != last[0]) {
                    last[0] = percent;
                    send(BROADCAST_PROGRESS, percent);
                }
            }
        }
    }

    private void send(String action, int data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
