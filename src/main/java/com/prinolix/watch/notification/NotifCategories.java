/*
 * Sorts notifications by the package that posted them into a few alert categories, each with a bit
 * flag, an alert icon, a seen icon, a color and a label resource, and tracks which categories the
 * user has switched on. PACKAGE_NOTIFICATION_MAP takes a package name to a PackageNotification
 * whose NotificationType is taken from NOTIFICATION_TYPE_MAP, and isEnabled tests a category bit
 * against a mask. The mask is static and shared. It is first filled from the default
 * SharedPreferences when getInstance builds the single instance, and SetAlertMasks can be called
 * again to re-read the preferences. A package that is not in the map gets null from a lookup.
 */
package com.prinolix.watch.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.prinolix.watch.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Static table of the different categories of notifications that 
 * are supported by the app
 *
 */
public class NotifCategories {
	
	private final static String TAG = "NotifCategories";
	/**
	 * Static, so every caller and the single instance see one mask. It starts with all sixteen low
	 * bits set, so a category counts as enabled until SetAlertMasks clears its bit. Bits above
	 * 0x0080 have no preference key and stay set.
	 */
	private static int EnabledCategoryBitMask = 0xFFFF;
	/**
	 * Used only to reach the default SharedPreferences in SetAlertMasks. It is the context passed
	 * to the first getInstance call.
	 */
	private Context mContext = null;

	/**
	 * Each category is a distinct single bit, so categories can be combined and tested together in
	 * EnabledCategoryBitMask. The eight values fill bits 0 to 7.
	 */
	public static final int SOCIAL_ALERT	= 0x0001;
	public static final int PRIVATE_ALERT 	= 0x0002;
	public static final int EMAIL_ALERT		= 0x0004;
	public static final int SCHEDULE_ALERT	= 0x0008;
	public static final int BATTERY_ALERT  = 0x0010;
	public static final int CALL_ALERT = 0x0020;
	public static final int ALARM_ALERT = 0x0040;	
	public static final int IFTTT_ALERT = 0x0080;

	/**
	 * Package name constants for the recognized apps. The map entries below spell out the same
	 * strings as literals, so a changed package name has to be edited in both places.
	 */
	public static final String AQUA_MAIL = "org.kman.AquaMail";
	public static final String BADOO = "com.badoo.mobile";
	public static final String BBM = "com.bbm";
	public static final String BUSINESS_CALENDAR_2 = "com.appgenix.bizcal";
	public static final String CLOUDMAGIC_MAIL = "com.cloudmagic.mail";
	public static final String COM_ANDROID_CALENDAR = "com.android.calendar";
	public static final String COM_ANDROID_DESKCLOCK = "com.android.deskclock";
	public static final String COM_ANDROID_EMAIL = "com.android.email";
	public static final String COM_ANDROID_MMS = "com.android.mms";
	public static final String COM_ANDROID_PHONE = "com.android.phone";
	public static final String COM_ANDROID_SERVER_TELECOM = "com.android.server.telecom";
	/**
	 * These two names are the keys under which the battery entries of PACKAGE_NOTIFICATION_MAP are
	 * stored.
	 */
	public static final String COM_CONNECTED_CRITICAL_BATTERY = "com.prinolix.critical.battery";
	public static final String COM_CONNECTED_LOW_BATTERY = "com.prinolix.low.battery";
	public static final String COM_GOOGLE_ANDROID_CALENDAR = "com.google.android.calendar";
	public static final String COM_GOOGLE_ANDROID_DESKCLOCK = "com.google.android.deskclock";
	public static final String COM_GOOGLE_ANDROID_DIALER = "com.google.android.dialer";
	public static final String COM_HTC_CALENDAR = "com.htc.calendar";
	public static final String COM_LGE_CLOCK = "com.lge.clock";
	public static final String COM_SEC_ANDROID_APP_CLOCKPACKAGE = "com.sec.android.app.clockpackage";
	public static final String COM_SONYERICSSON_CONVESATIONS = "com.sonyericsson.conversations";
	public static final String COM_SONYERICSSON_ORGANIZER = "com.sonyericsson.organizer";
	public static final String CONNECTED_WATCH = "com.prinolix.watch";
	public static final String EMAIL = "com.google.android.email";
	public static final String EMAIL_CZ = "cz.seznam.email";
	public static final String EVERNOTE = "com.evernote";
	public static final String EXCHANGE_SERVICES = "com.google.android.exchange";
	public static final String FACEBOOK = "com.facebook.katana";
	public static final String FACEBOOK_MESSENGER = "com.facebook.orca";
	public static final String FLICKR = "com.yahoo.mobile.client.android.flickr";
	public static final String FOURSQUARE = "com.joelapenna.foursquare";
	public static final String GMAIL = "com.google.android.gm";
	public static final String GOOGLE_APPS_MESSAGING = "com.google.android.apps.messaging";
	public static final String GOOGLE_KEEP = "com.google.android.keep";
	public static final String GOOGLE_PLUS = "com.google.android.apps.plus";
	public static final String GO_SMS_PRO = "com.jb.gosms";
	public static final String HANCENT_SMS = "com.handcent.nextsms";
	public static final String HANGOUTS = "com.google.android.talk";
	public static final String HTC_MAIL = "com.htc.android.mail";
	public static final String HTC_MMS = "com.htc.sense.mms";
	public static final String HTC_WORLDCLOCK = "com.htc.android.worldclock";
	public static final String HUAWEI_SMS = "com.android.contacts";
	public static final String IFTTT = "com.ifttt.ifttt";
	public static final String INBOX_BY_GOOGLE = "com.google.android.apps.inbox";
	public static final String INSTAGRAM = "com.instagram.android";
	public static final String JORTE_CALENDAR = "jp.co.johospace.jorte";
	public static final String K9_MAIL = "com.fsck.k9";
	public static final String KAITEN_MAIL = "com.kaitenmail.adsupported";
	public static final String KAKAO_TALK = "com.kakao.talk";
	public static final String KIK_MESSENGER = "kik.android";
	public static final String LGEMAIL = "com.lge.email";
	public static final String LINE = "jp.naver.line.android";
	public static final String LINKEDIN = "com.linkedin.android";
	public static final String MAAII = "com.maaii.maaii";
	public static final String MAILDROID = "com.maildroid";
	public static final String MAIL_MASTER = "com.netease.mail";
	public static final String MESSAGING_PLUS = "com.verizon.messaging.vzmsgs";
	public static final String MS_OUTLOOK = "com.microsoft.office.outlook";
	public static final String OUTLOOK = "com.outlook.Z7";
	public static final String PINTEREST = "com.pinterest";
	public static final String QQ = "com.tencent.mobileqq";
	public static final String QQINTERNATIONAL = "com.tencent.mobileqqi";
	public static final String QQMAIL = "com.tencent.androidqqmail";
	public static final String SKYPE = "com.skype.raider";
	public static final String SLACK = "com.Slack";
	public static final String SNAPCHAT = "com.snapchat.android";
	public static final String TANGO = "com.sgiggle.production";
	public static final String TELEGRAM = "org.telegram.messenger";
	public static final String TEXTRA_SMS = "com.textra";
	public static final String TIMELY_ALARM_CLOCK = "ch.bitspin.timely";
	public static final String TINDER = "com.tinder";
	public static final String TUMBLR = "com.tumblr";
	public static final String TWITTER = "com.twitter.android";
	public static final String TYPE_MAIL = "com.trtf.blue";
	public static final String VIBER = "com.viber.voip";
	public static final String VINE = "co.vine.android";
	public static final String VK = "com.perm.kate";
	public static final String VKONTAKTE = "com.vkontakte.android";
	public static final String WEB_DE_MAIL = "de.web.mobile.android.mail";
	public static final String WECHAT = "com.tencent.mm";
	public static final String WEIBO = "com.sina.weibo";
	public static final String WHATSAPP = "com.whatsapp";
	public static final String WPOSTTWIDME = "com.wPostTwidme";
	public static final String YAHOO_MAIL = "com.yahoo.mobile.client.android.mail";
	public static final String YAHOO_MESSENGER = "com.yahoo.mobile.client.android.im";
	public static final String ZELLO = "com.loudtalks";

	/**
	 * These hold resource IDs from the generated R class, not ARGB values; they are passed into
	 * each NotificationType below.
	 */
	public static final int social_color = R.color.green;
	public static final int private_color = R.color.blue;
	public static final int email_color = R.color.yellow;
	public static final int schedule_color = R.color.tangerine;
	public static final int battery_color = R.color.red;
	public static final int alarm_color = R.color.magenta;
	public static final int call_color = R.color.orange;

	/**
	 * Battery has two alert icons. The critical one goes into the shared type for code 32, and the
	 * low one is applied through setAlertIcon on the low-battery package entry only.
	 */
	private static final int social_icon = R.drawable.nc2_social;
	private static final int private_icon = R.drawable.nc2_private;
	private static final int email_icon = R.drawable.nc2_email;
	private static final int schedule_icon = R.drawable.nc2_schedule;	
	private static final int battery_low_icon = R.drawable.nc2_battery_low;
	private static final int battery_crit_icon = R.drawable.nc2_battery_crit;
	private static final int alarm_icon = R.drawable.nc2_alarm;
	private static final int call_icon = R.drawable.nc2_call;
	
	/**
	 * One seen variant per category. Both battery levels use the single seen_battery drawable
	 * because they share code 32.
	 */
	private static final int seen_social = R.drawable.seen_social;
	private static final int seen_private = R.drawable.seen_private;
	private static final int seen_email = R.drawable.seen_email;
	private static final int seen_schedule = R.drawable.seen_schedule;	
	private static final int seen_battery = R.drawable.seen_battery;
	private static final int seen_alarm = R.drawable.seen_alarm;
	private static final int seen_call = R.drawable.seen_call;
	
	/**
	 * volatile makes the fully constructed instance visible to other threads once getInstance
	 * publishes it; the double-checked locking in getInstance relies on this.
	 */
	private static volatile NotifCategories notifCategories = null;

	private NotifCategories (Context theContext) 
	{
		this.mContext = theContext;
		// mContext must be assigned before this call because SetAlertMasks reads it. Because of
		// this call, the first instance already reflects the stored preferences.
		SetAlertMasks();
	}

	/**
	 * Double-checked locking. The outer null test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from building two instances. Only the call
	 * that creates the instance uses the context argument; later calls ignore it and return the
	 * existing object.
	 */
	public static NotifCategories getInstance(Context theContext) 
	{
		if (notifCategories == null) {
			synchronized(NotifCategories.class) {
				if (notifCategories == null) {
					// Construction runs SetAlertMasks inside the lock, so the creating thread
					// reads the preferences before any other thread can obtain the instance.
					notifCategories = new NotifCategories(theContext);
				}
			}
		}
		return notifCategories;
	}
	
	public boolean isEnabled(int theNotifCategoryType)
	{
		// True only if every bit of the argument is set in the mask. For EMAIL_ALERT 0x0004
		// against a mask of 0xFFFB, 0xFFFB & 0x0004 is 0, not 0x0004, so the result is false. An
		// argument of 0 always gives true, and a combined argument such as 0x0005 needs both bits
		// set.
		boolean status = ((EnabledCategoryBitMask&theNotifCategoryType) == theNotifCategoryType);
		// Logs every query at debug level, with the type printed as four hex digits.
		Log.d(TAG, String.format("alert 0x%04X is enabled? %b", theNotifCategoryType, status));
		return status;
	}
	
	/**
	 * Rebuilds the category bits from one boolean preference key per category: a true value sets
	 * the bit and a false value clears it. The result goes into the static mask, so calling this
	 * again after a preference change updates what isEnabled reports for every caller.
	 */
	public void SetAlertMasks()
	{
		// mContext is non-null here only because the constructor assigns it before calling this
		// method.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);		
		Log.d(TAG, String.format("starting mask: 0x%04X", EnabledCategoryBitMask));		
		// A missing key counts as true for every category except IFTTT. The else-if reads the same
		// key with the same default, so it runs exactly when the first test failed.
		if (sp.getBoolean("set_on_alarm_social", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask | SOCIAL_ALERT;
		else if (!sp.getBoolean("set_on_alarm_social", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~SOCIAL_ALERT;
		if (sp.getBoolean("set_on_alarm_private", true))	
			EnabledCategoryBitMask = EnabledCategoryBitMask | PRIVATE_ALERT;
		else if (!sp.getBoolean("set_on_alarm_private", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~PRIVATE_ALERT;
		if (sp.getBoolean("set_on_alarm_email", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask | EMAIL_ALERT;
		else if (!sp.getBoolean("set_on_alarm_email", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~EMAIL_ALERT;
		// The calendar preference key drives SCHEDULE_ALERT, which is the bit carried by code 7 in
		// NOTIFICATION_TYPE_MAP.
		if (sp.getBoolean("set_on_alarm_calendar", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask | SCHEDULE_ALERT;
		else if (!sp.getBoolean("set_on_alarm_calendar", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~SCHEDULE_ALERT;
		if (sp.getBoolean("set_on_alarm_alarm", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask | ALARM_ALERT;
		else if (!sp.getBoolean("set_on_alarm_alarm", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~ALARM_ALERT;
		// One bit covers both low and critical battery, since both package entries resolve to code
		// 32.
		if (sp.getBoolean("set_on_alarm_battery", true))	
			EnabledCategoryBitMask = EnabledCategoryBitMask | BATTERY_ALERT;
		else if (!sp.getBoolean("set_on_alarm_battery", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~BATTERY_ALERT;
		if (sp.getBoolean("set_on_alarm_call", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask | CALL_ALERT;
		else if (!sp.getBoolean("set_on_alarm_call", true))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~CALL_ALERT;
		// IFTTT defaults to false, so with no stored preferences its bit is cleared. Starting from
		// 0xFFFF with every key absent, the mask ends as 0xFF7F. If set_on_alarm_social is also
		// stored as false, it ends as 0xFF7E.
		if (sp.getBoolean("set_on_alarm_ifttt", false))
			EnabledCategoryBitMask = EnabledCategoryBitMask | IFTTT_ALERT;
		else if (!sp.getBoolean("set_on_alarm_ifttt", false))
			EnabledCategoryBitMask = EnabledCategoryBitMask & ~IFTTT_ALERT;
		Log.d(TAG, String.format("current mask: 0x%04X", EnabledCategoryBitMask));			
	}
	
	/**
	 * Category table keyed by an int code, filled in an instance initializer of an anonymous
	 * SparseArray subclass. It must be declared above PACKAGE_NOTIFICATION_MAP. Static fields
	 * initialize in textual order, and that map's entries call NOTIFICATION_TYPE_MAP.get, which
	 * would hit a null field if this came later. A get for a key not put here returns null.
	 */
	private static final SparseArray<NotificationType> NOTIFICATION_TYPE_MAP  = new SparseArray<NotificationType>()
	{
	{
		// Each NotificationType is built from the code as a byte, followed by the category bit and
		// the icon, seen-icon, color and string resources for that category.
		put(1, new NotificationType((byte)1, EMAIL_ALERT, email_icon, seen_email, email_color, R.string.notification_email));
		// Codes 3 and 4 get separate NotificationType objects with identical call settings.
		put(3, new NotificationType((byte)3, CALL_ALERT, call_icon, seen_call, call_color, R.string.notification_call));
		put(4, new NotificationType((byte)4, CALL_ALERT, call_icon, seen_call, call_color, R.string.notification_call));
		put(5, new NotificationType((byte)5, PRIVATE_ALERT, private_icon, seen_private, private_color, R.string.notification_private));
		// Negative keys are valid in a SparseArray. Code -4 holds the alarm category, and its byte
		// argument is -4 as well.
		put(-4, new NotificationType((byte)-4, ALARM_ALERT, alarm_icon, seen_alarm, alarm_color, R.string.notification_alarm));
		put(7, new NotificationType((byte)7, SCHEDULE_ALERT, schedule_icon, seen_schedule, schedule_color, R.string.notification_schedule));
		put(9, new NotificationType((byte)9, SOCIAL_ALERT, social_icon, seen_social, social_color, R.string.notification_social));
		// Code 32 carries the critical-battery icon. The low-battery package entry below replaces
		// the icon on its own PackageNotification.
		put(32, new NotificationType((byte)32, BATTERY_ALERT, battery_crit_icon, seen_battery,battery_color, R.string.notification_battery));		
		// Key -3 is built with byte 5, PRIVATE_ALERT and the private resources, the same values as
		// key 5. Packages mapped to it are therefore shown and filtered like private messages,
		// through the set_on_alarm_private switch.
		put(-3, new NotificationType((byte)5, PRIVATE_ALERT, private_icon, seen_private, private_color, R.string.notification_private));
	}	
    };
	/**
	 * This is the map of all of the important packages and their 
	 * associated notification types
	 */
	public static final Map<String,PackageNotification> PACKAGE_NOTIFICATION_MAP = new HashMap<String, PackageNotification>()
	{

		{
			//EMAIL
			put("com.android.email",
					new PackageNotification("com.android.email", NOTIFICATION_TYPE_MAP.get(1)));
			// All email clients use code 1, so each entry holds the same NotificationType object,
			// whose category bit is EMAIL_ALERT.
			put("com.google.android.email",
					new PackageNotification("com.google.android.email", NOTIFICATION_TYPE_MAP.get(1)));
			// Each key is repeated as the PackageNotification's package name. If a key were put
			// twice, the later put would replace the earlier entry.
			put("com.google.android.exchange",
					new PackageNotification("com.google.android.exchange", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.google.android.gm",
					new PackageNotification("com.google.android.gm", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.tencent.androidqqmail",
					new PackageNotification("com.tencent.androidqqmail", NOTIFICATION_TYPE_MAP.get(1)));
		    put("com.yahoo.mobile.client.android.mail", 
		    		new PackageNotification("com.yahoo.mobile.client.android.mail", NOTIFICATION_TYPE_MAP.get(1)));
		    put("com.outlook.Z7", 
		    		new PackageNotification("com.outlook.Z7", NOTIFICATION_TYPE_MAP.get(1)));
		    put("org.kman.AquaMail", 
		    		new PackageNotification("org.kman.AquaMail", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.fsck.k9", new PackageNotification("com.fsck.k9", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.maildroid", new PackageNotification("com.maildroid", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.wPostTwidme", new PackageNotification("com.wPostTwidme", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.lge.email", 
					new PackageNotification("com.lge.email", NOTIFICATION_TYPE_MAP.get(1)));
			put("de.web.mobile.android.mail", new PackageNotification("de.web.mobile.android.mail", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.trtf.blue",new PackageNotification("com.trtf.blue", NOTIFICATION_TYPE_MAP.get(1)));
			put("cz.seznam.email",new PackageNotification("cz.seznam.email", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.htc.android.mail", new PackageNotification("com.htc.android.mail",NOTIFICATION_TYPE_MAP.get(1)));
			put("com.netease.mail", new PackageNotification("com.netease.mail", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.microsoft.office.outlook", new PackageNotification("com.microsoft.office.outlook",NOTIFICATION_TYPE_MAP.get(1)));
			put("com.google.android.apps.inbox", new PackageNotification("com.google.android.apps.inbox",NOTIFICATION_TYPE_MAP.get(1)));
			put("com.cloudmagic.mail", new PackageNotification("com.cloudmagic.mail", NOTIFICATION_TYPE_MAP.get(1)));
			put("com.kaitenmail.adsupported", new PackageNotification("com.kaitenmail.adsupported", NOTIFICATION_TYPE_MAP.get(1)));
			
			//PHONE
			//this is mapped with Call Alert
			put("com.android.phone",
					new PackageNotification("com.android.phone", NOTIFICATION_TYPE_MAP.get(4)));
			// Both telephony packages use code 4, whose category bit is CALL_ALERT.
			put("com.android.server.telecom", 
					new PackageNotification("com.android.server.telecom",NOTIFICATION_TYPE_MAP.get(4)));
			
			//MESSAGING, mapped to private
			put("com.android.mms",
					new PackageNotification("com.android.mms", NOTIFICATION_TYPE_MAP.get(5)));
			// Messaging apps use code 5 with PRIVATE_ALERT and the private icon and color.
			put("com.sonyericsson.conversations",
					new PackageNotification("com.sonyericsson.conversations", NOTIFICATION_TYPE_MAP.get(5)));
			put("com.google.android.apps.messaging",
					new PackageNotification("com.google.android.apps.messaging", NOTIFICATION_TYPE_MAP.get(5)));
			put("com.htc.sense.mms",
					new PackageNotification("com.htc.sense.mms", NOTIFICATION_TYPE_MAP.get(5)));
			put("kik.android", 
					new PackageNotification("kik.android",NOTIFICATION_TYPE_MAP.get(5)));
			// com.android.contacts is also grouped with the messaging apps under code 5.
			put("com.android.contacts", 
					new PackageNotification("com.android.contacts",NOTIFICATION_TYPE_MAP.get(5)));
			put("com.jb.gosms",
					new PackageNotification("com.jb.gosms", NOTIFICATION_TYPE_MAP.get(5)));
			put("com.verizon.messaging.vzmsgs",
					new PackageNotification("com.verizon.messaging.vzmsgs", NOTIFICATION_TYPE_MAP.get(5)));
			// This key matches the package of this class and is placed under the private category.
			put("com.prinolix.watch",
					new PackageNotification("com.prinolix.watch",NOTIFICATION_TYPE_MAP.get(5)));
			put("com.handcent.nextsms",
					new PackageNotification("com.handcent.nextsms", NOTIFICATION_TYPE_MAP.get(5)));
			put("com.textra",
					new PackageNotification("com.textra", NOTIFICATION_TYPE_MAP.get(5)));
			
			//ALARM
			//this maps to the alert alarm 
			put("com.google.android.deskclock", 
					new PackageNotification("com.google.android.deskclock", NOTIFICATION_TYPE_MAP.get(-4)));
			// Clock and alarm apps use code -4 with ALARM_ALERT.
			put("com.sec.android.app.clockpackage", 
					new PackageNotification("com.sec.android.app.clockpackage",NOTIFICATION_TYPE_MAP.get(-4)));
			put("com.lge.clock",
					new PackageNotification("com.lge.clock", NOTIFICATION_TYPE_MAP.get(-4)));
			// com.sonyericsson.organizer is grouped with the clocks, not with the calendars.
			put("com.sonyericsson.organizer",
					new PackageNotification("com.sonyericsson.organizer", NOTIFICATION_TYPE_MAP.get(-4)));
			put("com.android.deskclock",  
					new PackageNotification("com.android.deskclock", NOTIFICATION_TYPE_MAP.get(-4)));
			put("com.htc.android.worldclock",  
					new PackageNotification("com.htc.android.worldclock", NOTIFICATION_TYPE_MAP.get(-4)));
			put("ch.bitspin.timely",  
					new PackageNotification("ch.bitspin.timely", NOTIFICATION_TYPE_MAP.get(-4)));
		
			//CALENDAR
			//("MAPS TO schedule")
			put("com.htc.calendar",
					new PackageNotification("com.htc.calendar", NOTIFICATION_TYPE_MAP.get(7)));
			// Calendar apps use code 7 with SCHEDULE_ALERT.
			put("com.android.calendar",
					new PackageNotification("com.android.calendar",NOTIFICATION_TYPE_MAP.get(7)));
			put("com.google.android.calendar",
					new PackageNotification("com.google.android.calendar", NOTIFICATION_TYPE_MAP.get(7)));
			put("jp.co.johospace.jorte", 
					new PackageNotification("jp.co.johospace.jorte", NOTIFICATION_TYPE_MAP.get(7)));
			// com.google.android.keep is also placed under code 7.
			put("com.google.android.keep", 
					new PackageNotification("com.google.android.keep", NOTIFICATION_TYPE_MAP.get(7)));
			put("com.appgenix.bizcal",
					new PackageNotification("com.appgenix.bizcal", NOTIFICATION_TYPE_MAP.get(7)));
		
			//set up mapping for social
			put("com.facebook.katana",
					new PackageNotification("com.facebook.katana", NOTIFICATION_TYPE_MAP.get(9)));
			// Social and chat apps use code 9 with SOCIAL_ALERT, so they all share one icon, one
			// color and the set_on_alarm_social switch.
			put("com.twitter.android",
					new PackageNotification("com.twitter.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.facebook.orca",
					new PackageNotification("com.facebook.orca",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.sina.weibo",
					new PackageNotification("com.sina.weibo", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.whatsapp",
					new PackageNotification("com.whatsapp",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.tencent.mm",
					new PackageNotification("com.tencent.mm", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.viber.voip",
					new PackageNotification("com.viber.voip", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.skype.raider",
					new PackageNotification("com.skype.raider", NOTIFICATION_TYPE_MAP.get(9)));
			put("jp.naver.line.android",
					new PackageNotification("jp.naver.line.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.snapchat.android",
					new PackageNotification("com.snapchat.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("org.telegram.messenger",
					new PackageNotification("org.telegram.messenger", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.bbm",
					new PackageNotification("com.bbm",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.yahoo.mobile.client.android.im",
					new PackageNotification("com.yahoo.mobile.client.android.im", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.tencent.mobileqqi",
					new PackageNotification("com.tencent.mobileqqi",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.google.android.apps.plus",
					new PackageNotification("com.google.android.apps.plus", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.google.android.talk",
					new PackageNotification("com.google.android.talk",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.sgiggle.production",
					new PackageNotification("com.sgiggle.production", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.linkedin.android",
					new PackageNotification("com.linkedin.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.tumblr",
					new PackageNotification("com.tumblr",NOTIFICATION_TYPE_MAP.get(9)));
			put("com.pinterest",
					new PackageNotification("com.pinterest", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.instagram.android",
					new PackageNotification("com.instagram.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.maaii.maaii",
					new PackageNotification("com.maaii.maaii",NOTIFICATION_TYPE_MAP.get(9)));
			put("co.vine.android",
					new PackageNotification("co.vine.android", NOTIFICATION_TYPE_MAP.get(9)));
			// com.evernote is grouped with the social apps.
			put("com.evernote",
					new PackageNotification("com.evernote", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.yahoo.mobile.client.android.flickr",
					new PackageNotification("com.yahoo.mobile.client.android.flickr", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.joelapenna.foursquare",
					new PackageNotification("com.joelapenna.foursquare", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.tencent.mobileqq",
					new PackageNotification("com.tencent.mobileqq", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.perm.kate",
					new PackageNotification("com.perm.kate", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.badoo.mobile",
					new PackageNotification("com.badoo.mobile", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.tinder",
					new PackageNotification("com.tinder", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.loudtalks",
					new PackageNotification("com.loudtalks", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.vkontakte.android",
					new PackageNotification("com.vkontakte.android", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.Slack",
					new PackageNotification("com.Slack", NOTIFICATION_TYPE_MAP.get(9)));
			put("com.kakao.talk",
					new PackageNotification("com.kakao.talk", NOTIFICATION_TYPE_MAP.get(9)));
	 
			//BATTERY
			//low battery shares the critical battery type but shows its own icon
			PackageNotification lb = new PackageNotification("com.prinolix.low.battery", NOTIFICATION_TYPE_MAP.get(32));
			// The icon is set on lb before the put, so no lookup ever sees this entry with the
			// critical icon. The entry still holds code 32's NotificationType.
			lb.setAlertIcon(battery_low_icon);
			put("com.prinolix.low.battery", 
					lb);
			// The critical-battery entry keeps the icon from code 32 unchanged. The IFTTT entry
			// that follows uses code -3.
			put("com.prinolix.critical.battery",
					new PackageNotification("com.prinolix.critical.battery", NOTIFICATION_TYPE_MAP.get(32)));
			
			//IFTTT
			put("com.ifttt.ifttt", 
					new PackageNotification("com.ifttt.ifttt", NOTIFICATION_TYPE_MAP.get(-3)));			
			}
	};	


}
