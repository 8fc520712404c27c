/*
 * Holds supported device names as public string constants, mostly lowercase, with two upper-case
 * WATX&CO variants and two names containing spaces.
 */
package com.prinolix.watch.api;

/**
 * Names of the supported devices.
 */
public class CDSupportedDevices {
    public static final String IMATE = "imate";
    /**
     * This and the next two constants spell the dotless ı (U+0131) where the plain names use i.
     */
    public static final String IMATE_TURK = "ımate";
    public static final String COGITO_TURK = "cogıto";
    public static final String VIVONT_TURK = "vıvont";
    public static final String COGITO = "cogito";
    public static final String COOKOO = "cookoo";
    public static final String PAGARE = "pagare";
    public static final String WOTCH = "wotch";
    public static final String VIVONT = "vivont";
    /**
     * The value, carfit, differs from the constant's name.
     */
    public static final String VROOM = "carfit";
    public static final String OPTUS = "optus";
    public static final String EPHJ = "ephj";
    public static final String ESTRAP_ONE = "estrap one";
    public static final String SMARTSTRAP = "smartstrap";

    public static final String WATX = "watx";
    public static final String WATX_M = "WATX&CO M";
    public static final String WATX_XXL = "WATX&CO XXL";

    public static final String WATCH_V4 = "watch v4";
}
