package com.prinolix.watch.api;

/**
 * Intent extra keys and codes for firmware update. Every key has the package prefix, so it cannot
 * clash with extras from other apps, and sender and receiver must both use these constants.
 */
public class CDDFUConstants {
    public static final String EXTRA_DEVICE_ADDRESS = "com.prinolix.watch.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "com.prinolix.watch.dfu.extra.EXTRA_DEVICE_NAME";
    public static final String EXTRA_KEEP_BOND = "com.prinolix.watch.dfu.extra.EXTRA_KEEP_BOND";
    public static final String EXTRA_FILE_MIME_TYPE = "com.prinolix.watch.dfu.extra.EXTRA_MIME_TYPE";
    public static final String EXTRA_FILE_TYPE = "com.prinolix.watch.dfu.extra.EXTRA_FILE_TYPE";
    public static final String EXTRA_FILE_URI = "com.prinolix.watch.dfu.extra.EXTRA_FILE_URI";
    public static final String EXTRA_INIT_FILE_URI = "com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_URI";
    public static final String EXTRA_FILE_PATH = "com.prinolix.watch.dfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_INIT_FILE_PATH = "com.prinolix.watch.dfu.extra.EXTRA_INIT_FILE_PATH";
    public static final String EXTRA_DEVICE = "com.prinolix.watch.dfu.extra.EXTRA_DEVICE";
    /**
     * A mime-type representing a zip file.
     */
    public static final String MIME_TYPE_ZIP = "application/zip";
    public static final String MIME_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * The file types are single bits: 1, 2, 4, 0x10 and 0x20. A combination such as soft device
     * plus bootloader is 3, which differs from every single type. TYPE_AUTO sets no bit.
     */
    public static final int TYPE_AUTO = 0;
    /**
     * The DFU SOFT DEVICE file type.
     */
    public static final int TYPE_SOFT_DEVICE = 1;
    /**
     * The DFU BOOT LOADER file type.
     */
    public static final int TYPE_BOOTLOADER = 2;
    /**
     * The DFU APPLICATION file type.
     */
    public static final int TYPE_APPLICATION = 4;
    /**
     * The EPROM binary file type.
     */
    public static final int TYPE_EPROM = 0x10;
    /**
     * The EPROM FLASH binary file type.
     */
    public static final int TYPE_EPROM_FLASH = 0x20;
    /**
     * Posting another notification with this id replaces the current one, so other notifications
     * in the app need different ids.
     */
    public static final int NOTIFICATION_ID = 283;
    /**
     * A flag set when an error occurs
     */
    public static final int ERROR_MASK = 0x1000;
    /**
     * Additional flag set when error has occurred on a remote device
     */
    public static final int ERROR_REMOTE_MASK = 0x2000;
    /**
     * All states here are negative: -1 to -8, then -10. -9 is unused.
     */
    public static class ConnectionStates {
        /**
         * Connecting to peripheral in progress
         */
        public static final int PROGRESS_CONNECTING = -1;
        public static final int PROGRESS_STARTING = -2;
        public static final int PROGRESS_ENABLING_DFU_MODE = -3;
        public static final int PROGRESS_VALIDATING = -4;
        /**
         * Disconnecting from the peripheral in progress
         */
        public static final int PROGRESS_DISCONNECTING = -5;
        /**
         * Upload has finished
         */
        public static final int PROGRESS_COMPLETED = -6;
        /**
         * Upload has been aborted
         */
        public static final int PROGRESS_ABORTED = -7;

        public static final int PROGRESS_CONNECTED = -8;
        
        public static final int PROGRESS_CONNECTION_STATE_CHANGE = -10;

        /**
         * 4106 is 0x100A. It has the ERROR_MASK bit set and the ERROR_REMOTE_MASK bit clear, and
         * unlike the states above it is positive.
         */
        public static final int PROGRESS_ERROR_BLUETOOTH_DISABLED = 4106;
    }
}
