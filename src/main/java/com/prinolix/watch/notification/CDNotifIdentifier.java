/*
 * Turns a wrapped status-bar notification into a NotifContentObj holding a title and message, plus
 * a subtitle or date for some kinds. getNotifSendInfo looks up the wrapper's package in
 * NotifCategories.PACKAGE_NOTIFICATION_MAP and, by the alert category found, hands off to one of
 * the getInfo builders; unmapped packages and unhandled categories go to getInfoDefault. Most
 * builders then branch on the exact package string, pick among ticker, extra title and extra text,
 * split or join them, and flatten newlines to spaces. The class keeps no state beyond its log tag,
 * so the builders can also be called directly and in any order.
 */
package com.prinolix.watch.notification;

import android.util.Log;

import com.prinolix.watch.domain.SBNWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static-only helper: every public builder takes an SBNWrapper and returns a fresh
 * NotifContentObj, or null when given null, except getInfoDefault, which returns an empty object
 * for any input.
 */
public class CDNotifIdentifier {

    /**
     * Tag for most log calls; some lines log under the fixed tag NotifRecord instead.
     */
    private static final String TAG = CDNotifIdentifier.class.getSimpleName();

    /**
     * Dispatches on the category int stored for the package. sbn must be non-null, since its
     * package name is read before any check. Example: a package mapped to category 4 goes to
     * getInfoCall when its SBN id is -1 and to getInfoMissedCall for any other id.
     */
    public static NotifContentObj getNotifSendInfo(SBNWrapper sbn) {
        // A package absent from the map yields null here and falls through to the empty default
        // result below.
        PackageNotification type = NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName());


        if (type != null) {
            if (type.getAlertCategory() == 9) {
                return getInfoSocial(sbn);
            } else if (type.getAlertCategory() == 5) {
                return getInfoPrivate(sbn);
            } else if (type.getAlertCategory() == 7) {
                return getInfoSchedule(sbn);
            } else if (type.getAlertCategory() == 1) {
                return getInfoEmail(sbn);
            } else if (type.getAlertCategory() == 4 && sbn.getSbnID() == -1) {
                return getInfoCall(sbn);
            } else if (type.getAlertCategory() == 4) {
                return getInfoMissedCall(sbn);
            } else {
                return getInfoDefault(sbn);
            }

        }
        // Reached only when the package has no entry in the map.
        return getInfoDefault(sbn);
    }

    /**
     * Calls equals on the expected name, so a null expected name returns false instead of
     * throwing, and a null package name on the wrapper also gives false because equals(null) is
     * false.
     */
    private static boolean isNotificationForPackage(String pkName, SBNWrapper sbn) {
        if (pkName == null) {
            return false;
        }
        return pkName.equals(sbn.getPackageName());
    }

    /**
     * Builds the result for chat and social packages. Each matched branch sets a fixed display
     * title and chooses the message from ticker, extra text or extra title, some also testing
     * exact flags or defaults values. An unmatched package keeps a null title.
     */
    public static NotifContentObj getInfoSocial(SBNWrapper sbn) {
        NotifContentObj msgObj = null;
        if (sbn == null) {
            return msgObj;
        }
        msgObj = new NotifContentObj();
        Log.d("NotifRecord", sbn.getPackageName() + ", EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker());

        // Packages are tested in order and the first match wins; each string must equal the
        // wrapper's package exactly.
        if (isNotificationForPackage("com.facebook.katana", sbn)) {
            Log.d("NotifRecord", "Facebook, EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker()
            );

            msgObj.setMessage(sbn.getTicker());
            msgObj.setTitle("Facebook");
        } else if (isNotificationForPackage("com.whatsapp", sbn)) {

            msgObj.setTitle("Whatsapp");
            msgObj.setMessage(sbn.getTicker());

        } else if (isNotificationForPackage("com.facebook.orca", sbn)) {
            Log.d("NotifRecord", "Facebook Messenger, EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker()
            );
            msgObj.setTitle("Facebook");
            // With no extra text, a non-empty ticker is preferred, else the message becomes
            // "Message from " plus the extra title; if both are null or empty the message stays
            // unset.
            if (sbn.getExtraText() == null) {
                if (sbn.getTicker() != null && !sbn.getTicker().isEmpty()) {
                    msgObj.setMessage(sbn.getTicker());
                } else if (sbn.getExtraTitle() != null && !sbn.getExtraTitle().isEmpty()) {
                    msgObj.setMessage("Message from " + sbn.getExtraTitle());
                }
            } else {
                // With extra text, title and text are joined as "title: text", e.g. title Sender
                // and text hi give "Sender: hi"; the ticker is used only when the title is null or
                // empty.
                if (sbn.getExtraTitle() != null && !sbn.getExtraTitle().isEmpty()) {
                    msgObj.setMessage(sbn.getExtraTitle() + ": " + sbn.getExtraText());
                } else if (sbn.getTicker() != null && !sbn.getTicker().isEmpty()) {
                    msgObj.setMessage(sbn.getTicker());
                }
            }
        } else if (isNotificationForPackage("com.skype.raider", sbn)) {
            Log.d("NotifRecord", "Skype, EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker()
            );
            msgObj.setTitle("Skype");
            // Joins title and text with ": " when either field is non-null; the ticker is used
            // only when both are null.
            if (sbn.getExtraTitle() != null || sbn.getExtraText() != null) {


                msgObj.setMessage(sbn.getExtraTitle() + ": " + sbn.getExtraText());
            } else {
                msgObj.setMessage(sbn.getTicker());
            }

        } else if (isNotificationForPackage("com.viber.voip", sbn)) {
            Log.d(TAG, "Viber, Ticker: " + sbn.getTicker() + ", Text: " + sbn.getExtraText() + ", Title: " + sbn.getExtraTitle());
            msgObj.setTitle("Viber");
            // The ticker wins whenever it is non-null, even if empty; otherwise title and text are
            // joined with ": ".
            if (sbn.getTicker() != null) {


                msgObj.setMessage(sbn.getTicker());
            } else {
                msgObj.setMessage(sbn.getExtraTitle() + ": " + sbn.getExtraText());
            }
        } else if (isNotificationForPackage("org.telegram.messenger", sbn)) {
            Log.d(TAG, "Viber, Telegram: " + sbn.getTicker());
            msgObj.setTitle("Telegram");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.linkedin.android", sbn)) {
            Log.d(TAG, "Viber, LinkedIn: " + sbn.getTicker());
            msgObj.setTitle("LinkedIn");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.google.android.talk", sbn)) {
            msgObj.setTitle("Hangouts");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.tencent.mm", sbn)) {
            msgObj.setTitle("WeChat");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.snapchat.android", sbn)) {
            msgObj.setTitle("SnapChat");
            if (sbn.getExtraText() == null) {
                msgObj.setMessage(sbn.getTicker());
            } else {

                msgObj.setMessage(sbn.getExtraText());
            }
        } else if (isNotificationForPackage("jp.naver.line.android", sbn)) {
            // The message is the extra text with no ticker fallback, so it is null when that field
            // is absent.
            Log.d(TAG, "LINE, Text: " + sbn.getExtraText());
            msgObj.setTitle("LINE");

            msgObj.setMessage(sbn.getExtraText());
        } else if (isNotificationForPackage("com.yahoo.mobile.client.android.im", sbn)) {//Yahoo Messenger
            Log.d(TAG, "Yahoo Messenger, Ticker: " + sbn.getTicker());
            msgObj.setTitle("Yahoo Messenger");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.evernote", sbn)) {
            Log.d(TAG, "Evernote, Ticker : " + sbn.getTicker());
            msgObj.setTitle("Evernote");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.tumblr", sbn)) {
            Log.d(TAG, "Tumbler, Ticker : " + sbn.getTicker());
            msgObj.setTitle("Tumblr");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.maaii.maaii", sbn)) {
            Log.d(TAG, "MAAII, ticker : " + sbn.getTicker() + ", Text : " + sbn.getExtraText());
            msgObj.setTitle("MAAII");
            // The message source depends on the exact flags value: 1 or 17 pick the extra text, 16
            // picks the extra title, and any other value leaves the message unset.
            if (sbn.getFlags() == 1 || sbn.getFlags() == 17) {
                msgObj.setMessage(sbn.getExtraText());
            } else if (sbn.getFlags() == 16) {
                msgObj.setMessage(sbn.getExtraTitle());
            }
        } else if (isNotificationForPackage("com.twitter.android", sbn)) {
            msgObj.setTitle("Twitter");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.instagram.android", sbn)) {
            msgObj.setTitle("Instagram");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("com.pinterest", sbn)) {
            msgObj.setTitle("Pinterest");
            msgObj.setMessage(sbn.getExtraText());
        } else if (isNotificationForPackage("com.sina.weibo", sbn)) {
            msgObj.setTitle("Weibo");
            msgObj.setMessage(sbn.getTicker());
        } else if (isNotificationForPackage("co.vine.android", sbn)) {
            msgObj.setTitle("Vine");
            if (sbn.getExtraText() != null) {
                msgObj.setMessage(sbn.getExtraText());
            } else {
                msgObj.setMessage(sbn.getExtraTitle());
            }
        } else if (isNotificationForPackage("com.sgiggle.production", sbn)) {
            msgObj.setTitle("Tango");
            msgObj.setMessage(sbn.getExtraText());
        } else if (isNotificationForPackage("com.badoo.mobile", sbn)) {
            msgObj.setTitle("Badoo");
            if (sbn.getDefaults() == 5) {
                if (sbn.getTicker() != null) {
                    msgObj.setMessage(sbn.getTicker());
                }
            } else {
                if (sbn.getTicker() != null) {
                    msgObj.setMessage(sbn.getTicker());
                }
            }
        } else if (isNotificationForPackage("com.tinder", sbn)) {

            msgObj.setTitle("Tinder");
            if (sbn.getTicker() != null) {

                msgObj.setMessage(sbn.getTicker());
            }
        } else if (sbn.getPackageName().equals("com.loudtalks")) {//Zello
            msgObj.setTitle("Zello");
            // Flags value 1 joins title and text; value 98 uses the extra title only when it
            // contains at least one digit and the ticker otherwise; any other value leaves the
            // message unset.
            if (sbn.getFlags() == 1) {
                msgObj.setMessage(sbn.getExtraTitle() + ": " + sbn.getExtraText());
            } else if (sbn.getFlags() == 98) {
                if (sbn.getExtraTitle() != null && sbn.getExtraTitle().matches(".*\\d+.*")) {
                    msgObj.setMessage(sbn.getExtraTitle());
                } else {
                    msgObj.setMessage(sbn.getTicker());
                }
            }
        } else if (isNotificationForPackage("com.kakao.talk", sbn)) {
            msgObj.setTitle("KakaoTalk");
            if (sbn.getExtraTitle() != null) {

                msgObj.setMessage(sbn.getExtraTitle());
            } else {
                if (sbn.getTicker() != null) {
                    msgObj.setMessage(sbn.getTicker());
                }
            }
        } else if (isNotificationForPackage("com.yahoo.mobile.client.android.flickr", sbn)) {
            msgObj.setTitle("Flickr");
            msgObj.setMessage(sbn.getTicker());
        } else {

            // For an unlisted package the final message is the extra text when a ticker exists and
            // the extra title otherwise, and the title stays unset.
            msgObj.setMessage(sbn.getTicker());
            if (sbn.getTicker() != null) {
                msgObj.setMessage(sbn.getExtraText());
            } else {
                msgObj.setMessage(sbn.getExtraTitle());
            }
        }

        // Collapses each newline to a space. When no branch set a message, contains throws on the
        // null, the catch prints it, and the object is returned with its message still null.
        try {
            if (msgObj.getMessage().contains("\n")) {
                Log.d(TAG, "Social App message contains new line.");

                String newMsg = msgObj.getMessage().replaceAll("\n", " ");
                msgObj.setMessage(newMsg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("NotifRecord", "Social: " + msgObj.toString());
        return msgObj;

    }

    /**
     * Builds the result for SMS-style packages. The title starts as SMS and the content as a
     * single space; every later assignment is guarded by a null check or comes from a trimmed
     * split piece, so a branch that finds nothing keeps those defaults and the content is never
     * null.
     */
    public static NotifContentObj getInfoPrivate(SBNWrapper sbn) {
        NotifContentObj msgObj = null;

        if (sbn == null) {
            return msgObj;
        }
        msgObj = new NotifContentObj();
        Log.d(TAG, sbn.getPackageName() + ", EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker());
        Log.d(TAG, sbn.toString());


        String smsTitle = "SMS";
        String smsContent = " ";

        if (isNotificationForPackage("com.google.android.apps.messaging", sbn)) {
            Log.d(TAG, "GOOGLE_APPS_MESSAGING");

            // Splits the ticker on ":" and uses the trimmed part before the first colon as title
            // and the trimmed part after it as content, e.g. "Sender: see you" gives title Sender
            // and content "see you". Only the text between the first and second colon is kept, so
            // "Sender: at 10:30" gives content "at 10".
            String msgContent = sbn.getTicker();
            if (msgContent != null) {
                String[] seprated = msgContent.split(":");
                // A ticker whose only colon is at the end splits to one element, because split
                // drops trailing empty strings, so the whole ticker, colon included, becomes the
                // content.
                if (seprated.length > 1) {
                    smsTitle = seprated[0].trim();
                    smsContent = seprated[1].trim();
                } else {
                    smsContent = msgContent;
                }
            } else {
                // Without a ticker the extra title becomes the content while the title stays SMS.
                if (sbn.getExtraTitle() != null) {
                    smsContent = sbn.getExtraTitle();
                }
            }


        } else if (isNotificationForPackage("com.android.mms", sbn)) {
            Log.d(TAG, "COM_ANDROID_MMS");

            // Same ticker split and extra-title fallback as the first branch.
            String msgContent = sbn.getTicker();
            if (msgContent != null) {
                String[] seprated = msgContent.split(":");
                if (seprated.length > 1) {
                    smsTitle = seprated[0].trim();
                    smsContent = seprated[1].trim();
                } else {
                    smsContent = msgContent;
                }
            } else {
                if (sbn.getExtraTitle() != null) {
                    smsContent = sbn.getExtraTitle();
                }
            }


        } else if (isNotificationForPackage("com.sonyericsson.conversations", sbn)) {
            Log.d(TAG, "SONY CONVERSATION, Ticker: " + sbn.getTicker() + ", Title: " + sbn.getExtraTitle());

            // Same ticker split and extra-title fallback as the first branch.
            String msgContent = sbn.getTicker();
            if (msgContent != null) {
                String[] seprated = msgContent.split(":");
                if (seprated.length > 1) {
                    smsTitle = seprated[0].trim();
                    smsContent = seprated[1].trim();
                } else {
                    smsContent = msgContent;
                }
            } else {
                if (sbn.getExtraTitle() != null) {
                    smsContent = sbn.getExtraTitle();
                }
            }


        } else if (isNotificationForPackage("com.textra", sbn)) {
            Log.d(TAG, "TEXTRA_SMS");

            // Title and text are read only when flags equal exactly 529; any other value keeps the
            // SMS and single-space defaults.
            if (sbn.getFlags() == 529) {
                if (sbn.getExtraTitle() != null) {
                    smsTitle = sbn.getExtraTitle();
                }
                if (sbn.getExtraText() != null) {
                    smsContent = sbn.getExtraText();
                }
            }
        } else if (isNotificationForPackage("kik.android", sbn)) {

            Log.d(TAG, "KIK MESSENGER, Text: " + sbn.getExtraText());

            // Title and content are each replaced only when present, so a missing extra title
            // keeps SMS as the title.
            if (sbn.getExtraTitle() != null) {
                smsTitle = sbn.getExtraTitle();
            }

            if (sbn.getExtraText() != null) {
                smsContent = sbn.getExtraText();
            }
        } else if (isNotificationForPackage("com.ifttt.ifttt", sbn)) {
            // Only content is taken here; the title stays SMS.
            if (sbn.getExtraText() != null) {
                smsContent = sbn.getExtraText();
            }
        } else if (sbn.getPackageName().equals("com.jb.gosms")) {
            if (sbn.getTicker() != null) {
                smsContent = sbn.getTicker();
            }
        } else {
            Log.d(TAG, "No MESSENGER FOUND");
            if (sbn.getExtraText() != null) {
                smsContent = sbn.getExtraText();
            }
        }
        Log.d(TAG, "smsTitle : " + smsTitle + " , smsContent : " + smsContent);
        msgObj.setTitle(smsTitle);

        if (smsContent != null) {
            Log.d(TAG, "SMS content length: " + smsContent.length());
            // Newlines become spaces so the content reads as one line.
            smsContent = smsContent.replaceAll("\n", " ");

        }
        Log.d(TAG, "SMS content after new line filter: " + smsContent);
        msgObj.setMessage(smsContent);

        return msgObj;
    }

    /**
     * Builds the event result under a fixed title, keeping a display date in the date field. The
     * date is either text copied from the notification or the post time formatted by
     * SimpleDateFormat with the default locale.
     */
    public static NotifContentObj getInfoSchedule(SBNWrapper sbn) {

        NotifContentObj msgObj = null;
        if (sbn == null) {
            return msgObj;
        }
        String EVENT = "Event";
        msgObj = new NotifContentObj();
        msgObj.setTitle(EVENT);
        Log.d("NotifRecord", sbn.getPackageName() + ", EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker());
        // With both extra fields null, the ticker becomes the message and the post time, formatted
        // as day/month/two-digit year and 24-hour time, becomes the date; this path has no try
        // block, so a formatting failure propagates.
        if (sbn.getExtraTitle() == null && sbn.getExtraText() == null) {
            Long time = Long.valueOf(sbn.getPostTime());
            Date date = new Date(time);
            String month_name = new SimpleDateFormat("dd/MM/yy HH:mm").format(date);
            msgObj.setMessage(sbn.getTicker());
            msgObj.setDate(month_name);
        } else {
            if (isNotificationForPackage("com.android.calendar", sbn) ||
                    isNotificationForPackage("com.google.android.calendar", sbn) ||
                    isNotificationForPackage("com.htc.calendar", sbn) ||
                    isNotificationForPackage("com.appgenix.bizcal", sbn)) {
                // The extra text is copied into the date field as is, without parsing.
                msgObj.setMessage(sbn.getExtraTitle());
                msgObj.setDate(sbn.getExtraText());
            } else if (isNotificationForPackage("com.google.android.keep", sbn)) {//Google Keep
                Log.d(TAG, "Google Keep, Text: " + sbn.getExtraText() + ", Title: " + sbn.getExtraTitle());

                // Flags value exactly 1 uses title and text like the calendar branch; any other
                // value joins text and title as "text : title" and stamps the formatted post time
                // as the date.
                if (sbn.getFlags() == 1) {
                    msgObj.setMessage(sbn.getExtraTitle());
                    msgObj.setDate(sbn.getExtraText());
                } else {
                    // Stays empty when converting or formatting the post time throws, so the date
                    // is then an empty string rather than null.
                    String formattedDate = "";
                    try {
                        Long time = Long.valueOf(sbn.getPostTime());
                        Date date = new Date(time);
                        formattedDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(date);
                        Log.d(TAG, "date : " + formattedDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msgObj.setMessage(sbn.getExtraText() + " : " + sbn.getExtraTitle());
                    msgObj.setDate(formattedDate);
                }
            } else if (isNotificationForPackage("jp.co.johospace.jorte", sbn)) {
                Log.d(TAG, "JORTE , Title: " + sbn.getExtraTitle());
                String formattedDate = "";
                try {
                    Long time = Long.valueOf(sbn.getPostTime());
                    Date date = new Date(time);
                    formattedDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(date);
                    Log.d(TAG, "date : " + formattedDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the ticker as message and the formatted post time, empty if formatting
                // failed, as the date.
                msgObj.setMessage(sbn.getTicker());
                msgObj.setDate(formattedDate);
            } else {
                msgObj.setMessage(sbn.getExtraTitle());
                msgObj.setDate(sbn.getExtraText());
            }
            // Newline flattening runs only on this branch; the ticker message of the
            // both-fields-null path is left as is.
            if (msgObj.getMessage() != null && msgObj.getMessage().contains("\n")) {
                Log.d(TAG, "Schedule title contains new line.");
                String newMsg = msgObj.getMessage().replaceAll("\n", " ");
                msgObj.setMessage(newMsg);
            }

        }
        return msgObj;

    }

    /**
     * Builds the email result with the sender as title, defaulting to Email. When the derived
     * content is still empty, the subject becomes the message; otherwise the subject goes to the
     * subtitle and the content to the message.
     */
    public static NotifContentObj getInfoEmail(SBNWrapper sbn) {

        NotifContentObj msgObj = null;
        if (sbn == null) {
            return msgObj;
        }
        msgObj = new NotifContentObj();

        // Formatted below as 12-hour time with an AM/PM marker, but the result is only written to
        // the log and never stored on msgObj.
        Long time = Long.valueOf(sbn.getPostTime());

        String month_name = "";
        try {
            Date date = new Date(time);
            month_name = new SimpleDateFormat("hh:mma").format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subject starts as a single space and content as an empty string; content staying empty
        // is what later routes the subject into the message.
        String mailSubject = " ";
        String mailContent = "";
        String defaultSender = "Email";
        String mailSender = defaultSender;
        Log.d(TAG, ".....................................................................");
        Log.d(TAG, sbn.toString());

        if (isNotificationForPackage("com.google.android.gm", sbn)) {
            Log.d(TAG, "Email : GMAIL");

            // Extra text is split on runs of newlines: the first line is the subject and the
            // second the content, e.g. "Subject\n\nBody" gives subject Subject and content Body;
            // any lines after the second are dropped.
            String strEmailTitle = sbn.getExtraText();
            String token = "[\\n]+";
            if (strEmailTitle != null) {
                String[] EmailText = strEmailTitle.split(token);
                if (EmailText.length > 1) {
                    mailContent = EmailText[1];
                }
                mailSubject = EmailText[0];
                if (sbn.getExtraTitle() != null) {
                    mailSender = sbn.getExtraTitle();
                }
            } else {
                Log.d(TAG, "Text not coming from notification");
                // Without extra text the subject is the extra title, else the ticker, which may
                // itself be null.
                if (sbn.getExtraTitle() != null) {
                    mailSubject = sbn.getExtraTitle();
                } else {
                    mailSubject = sbn.getTicker();
                }
            }

        } else if (isNotificationForPackage("com.android.email", sbn)) {
            Log.d(TAG, "Email : DEFAULT MAIL NOTIFICATION");

            String strEmailTitle = sbn.getExtraText();
            if (strEmailTitle != null) {
                // Splits on commas: the first piece is the subject and the second the content,
                // e.g. "Hi,see you" gives subject Hi and content "see you"; text after a second
                // comma is dropped.
                if (strEmailTitle.indexOf(",") != -1) {
                    String[] EmailText = strEmailTitle.split(",");
                    if (EmailText.length > 1) {
                        mailContent = EmailText[1];
                    }
                    mailSubject = EmailText[0];
                } else {
                    mailSubject = strEmailTitle;

                }
                if (sbn.getExtraTitle() != null) {
                    mailSender = sbn.getExtraTitle();
                }
            } else {
                Log.d(TAG, "Text not coming from notification");

                if (sbn.getExtraTitle() != null) {
                    mailSubject = sbn.getExtraTitle();
                } else {
                    mailSubject = sbn.getTicker();
                }
            }
        } else if (isNotificationForPackage("com.yahoo.mobile.client.android.mail", sbn)) {
            Log.d(TAG, "Email : Yahoo mail");

            // Ticker "Sender:Subject" gives sender Sender and subject Subject, because replace
            // removes every occurrence of "Sender:" from the ticker; without a usable colon,
            // sender and subject keep their defaults.
            String strEmailTitle = sbn.getTicker();
            if (strEmailTitle != null) {
                String[] tempEmailTextTitle = strEmailTitle.split(":");
                if (tempEmailTextTitle != null && tempEmailTextTitle.length > 1) {
                    mailSender = tempEmailTextTitle[0];
                    String tempAppend = mailSender + ":";
                    mailSubject = strEmailTitle.replace(tempAppend, "");
                }
            }
        } else if (isNotificationForPackage("com.lge.email", sbn)) {//LG Default Mail
            Log.d(TAG, "Email : LG Default mail");

            // Same newline split as the earlier branch, but the sender falls back to the ticker
            // when the extra title is null.
            String strEmailTitle = sbn.getExtraText();
            String token = "[\\n]+";
            if (strEmailTitle != null) {
                String[] EmailText = strEmailTitle.split(token);
                if (EmailText != null && EmailText.length > 1) {
                    mailContent = EmailText[1];
                }
                mailSubject = EmailText[0];
                if (sbn.getExtraTitle() != null) {
                    mailSender = sbn.getExtraTitle();
                } else if (sbn.getTicker() != null) {
                    mailSender = sbn.getTicker();
                }
            } else {
                Log.d(TAG, "Text not coming from notification");
                if (sbn.getExtraTitle() != null) {
                    mailSubject = sbn.getExtraTitle();
                } else {
                    mailSubject = sbn.getTicker();
                }
            }
        } else if (isNotificationForPackage("com.microsoft.office.outlook", sbn)) {
            Log.d(TAG, "Email : MS OUTLOOK");

            // Looks for "sender:subject" in the extra text first, then in the ticker, and takes
            // the extra title as subject only when neither yielded a split; each success clears
            // the flags that block the later tries.
            String strEmailTitle = sbn.getExtraText();
            String strTickerTitle = sbn.getTicker();

            boolean shouldCheckTicker = true;
            boolean shouldCheckTitle = true;

            if (strEmailTitle != null && strEmailTitle.indexOf(":") != -1) {
                String[] tempEmailTextTitle = strEmailTitle.split(":");
                if (tempEmailTextTitle != null && tempEmailTextTitle.length > 1) {
                    mailSender = tempEmailTextTitle[0];
                    String tempAppend = mailSender + ":";
                    mailSubject = strEmailTitle.replace(tempAppend, "");
                    shouldCheckTitle = shouldCheckTicker = false;

                }
            }
            if (shouldCheckTicker && strTickerTitle != null && strTickerTitle.indexOf(":") != -1) {
                String[] tempEmailTextTitle = strTickerTitle.split(":");
                if (tempEmailTextTitle != null && tempEmailTextTitle.length > 1) {
                    mailSender = tempEmailTextTitle[0];
                    String tempAppend = mailSender + ":";
                    mailSubject = strTickerTitle.replace(tempAppend, "");
                    shouldCheckTitle = false;
                }
            }
            if (shouldCheckTitle) {

                if (sbn.getExtraTitle() != null) {
                    mailSubject = sbn.getExtraTitle();
                }
            }
        } else if (isNotificationForPackage("com.google.android.email", sbn)) {//Email
            Log.d(TAG, "Email : Email");

        } else if (isNotificationForPackage("com.maildroid", sbn)) {// mailDroid
            Log.d(TAG, "Email : MailDroid");
            // The subject is the extra text and the sender is what remains of the ticker after
            // removing it, e.g. ticker "Sender Hello" with text Hello gives sender "Sender ". If
            // the ticker lacks the subject, the remainder is the whole ticker, which then becomes
            // the sender.
            if (sbn.getExtraText() != null) {
                mailSubject = sbn.getExtraText();
                String replace = null;
                if (sbn.getTicker() != null) {
                    replace = sbn.getTicker().replace(mailSubject, "");
                }
                if (replace != null && !replace.equals(mailSubject)) {
                    mailSender = replace;
                }
            }

        } else if (isNotificationForPackage("com.trtf.blue", sbn)) {

            Log.d(TAG, "Email : Type mail");
            if (sbn.getExtraText() != null) {

                // Comma split as in the earlier branch; with no extra text, the extra title
                // becomes the subject and the sender stays Email.
                int i = sbn.getExtraText().indexOf(",");
                if (i != -1) {
                    String[] strArray = sbn.getExtraText().split(",");
                    if (strArray != null && strArray.length > 1) {
                        mailContent = strArray[1];
                    }
                    mailSubject = strArray[0];
                } else {
                    mailSubject = sbn.getExtraText();
                }
                if (sbn.getExtraTitle() != null) {
                    mailSender = sbn.getExtraTitle();
                }
            } else if (sbn.getExtraTitle() != null) {
                mailSubject = sbn.getExtraTitle();
            }
        } else if (isNotificationForPackage("com.htc.android.mail", sbn)) {//HTC Default Mail
            Log.d(TAG, "Email : HTC mail");
            // The subject comes from the ticker only when both extra fields are null; otherwise
            // the defaults remain.
            if (sbn.getExtraTitle() == null && sbn.getExtraText() == null) {
                mailSubject = sbn.getTicker();
            }
        } else if (isNotificationForPackage("com.fsck.k9", sbn)) {//K9 mail
            Log.d(TAG, "Email : K9 mail");
            // With both text and title present, the title is the sender and the subject is the
            // ticker with every occurrence of the sender removed; with no text, the extra title is
            // the subject.
            if (sbn.getExtraText() != null) {
                if (sbn.getExtraTitle() != null) {
                    mailSender = sbn.getExtraTitle();
                    if (sbn.getTicker() != null) {
                        mailSubject = sbn.getTicker().replace(mailSender, "");
                    }
                }
            } else {
                mailSubject = sbn.getExtraTitle();
            }
        } else if (isNotificationForPackage("com.google.android.apps.inbox", sbn)) {
            Log.d(TAG, "Email: Inbox by Google");
            String token = "[\\n]+";
            // The trimmed ticker is taken as sender first; when extra text is absent it moves to
            // the subject and the sender resets, so a null ticker leaves the subject as Email.
            if (sbn.getTicker() != null) {
                mailSender = sbn.getTicker().trim();
            }

            if (sbn.getExtraText() != null) {
                String[] EmailText = sbn.getExtraText().split(token);
                if (EmailText != null && EmailText.length > 1) {
                    mailContent = EmailText[1];
                }
                mailSubject = EmailText[0];
            } else {
                // Without text, the ticker holds the subject
                mailSubject = mailSender.trim();
                mailSender = defaultSender.trim();
            }
        } else if (isNotificationForPackage("com.cloudmagic.mail", sbn)) {//CloudMagic
            mailSubject = sbn.getExtraTitle();
        } else {
            // Unmatched packages take the extra title as subject, which may be null.
            mailSubject = sbn.getExtraTitle();
        }

        Log.d(TAG, "Email : Sender : " + mailSender + " ,Subject : " + mailSubject + " ,Time : " + month_name + " ,Content : " + mailContent);
        msgObj.setTitle(mailSender);
        if (mailSubject != null) {
            mailSubject = mailSubject.replaceAll("\n", " ");
        }

        // Content stays empty unless a branch found a second piece; in that case the subject,
        // possibly null or a single space, is shown as the message.
        if (mailContent != null && mailContent.equals("")) {
            Log.d(TAG, "MailContent not found.");
            msgObj.setMessage(mailSubject);
        } else {
            msgObj.setSubtitle(mailSubject);

            if (mailContent != null) {
                mailContent = mailContent.replaceAll("\n", " ");
            }
            msgObj.setMessage(mailContent);
        }

        return msgObj;
    }

    /**
     * Builds the incoming-call result only for the com.android.phone package; any other package
     * gets an empty object. The extra text is the title unless both fields are present and differ,
     * in which case the extra title becomes the title and the extra text the message.
     */
    public static NotifContentObj getInfoCall(SBNWrapper sbn) {
        NotifContentObj msgObj = null;
        if (sbn == null) {
            return msgObj;
        } else {
            msgObj = new NotifContentObj();
            if (isNotificationForPackage("com.android.phone", sbn)) {
                msgObj.setTitle(sbn.getExtraText());
                if (sbn.getExtraText() != null && sbn.getExtraTitle() != null) {
                    if (!sbn.getExtraText().equals(sbn.getExtraTitle())) {
                        msgObj.setTitle(sbn.getExtraTitle());
                        msgObj.setMessage(sbn.getExtraText());
                    }
                }

            }
        }
        return msgObj;
    }

    /**
     * Builds the missed-call result with the post time as date. Every package other than the two
     * matched ones ends with the title Missed Call.
     */
    public static NotifContentObj getInfoMissedCall(SBNWrapper sbn) {
        NotifContentObj msgObj = null;
        if (sbn == null) {
            return msgObj;
        } else {
            msgObj = new NotifContentObj();
            Log.d("NotifRecord", sbn.getPackageName() + ", EText: " + sbn.getExtraText() + ", ETtile: " + sbn.getExtraTitle() + ", Ticker: " + sbn.getTicker());
            // Title order: text that already contains the title, ignoring case; else title and
            // text joined by a space; then text alone, title alone, and finally the ticker.
            if (isNotificationForPackage("com.android.server.telecom", sbn)) {
                if (sbn.getExtraText() != null && sbn.getExtraTitle() != null) {
                    // Example: title "Sender" and text "2 missed calls from sender" give the text
                    // alone, since the lowercased text contains "sender"; text "2 calls" would
                    // give "Sender 2 calls".
                    if (sbn.getExtraText().toLowerCase().contains(sbn.getExtraTitle().toLowerCase())) {
                        msgObj.setTitle(sbn.getExtraText());
                    } else {
                        msgObj.setTitle(sbn.getExtraTitle() + " " + sbn.getExtraText());
                    }

                } else if (sbn.getExtraText() != null) {
                    msgObj.setTitle(sbn.getExtraText());
                } else if (sbn.getExtraTitle() != null) {
                    msgObj.setTitle(sbn.getExtraTitle());
                } else if (sbn.getTicker() != null) {
                    msgObj.setTitle(sbn.getTicker());
                }
            } else if (isNotificationForPackage("com.android.phone", sbn)) {
                msgObj.setTitle(sbn.getTicker());
            }

            // Removes every run of the U+FEFF character from the title; a title never set becomes
            // Missed Call.
            if (msgObj.getTitle() != null) {
                msgObj.setTitle(msgObj.getTitle().replaceAll("\ufeff+", ""));
            } else {
                msgObj.setTitle("Missed Call");
            }
            // The date uses the day/month/two-digit year 24-hour pattern; any failure while
            // converting or formatting is swallowed silently and leaves the date unset.
            try {
                if (sbn.getPostTime() != null) {
                    Log.d(TAG, "SBN Post time: " + sbn.getPostTime());
                    Long time = Long.valueOf(sbn.getPostTime());
                    Date date = new Date(time);
                    String month_name = new SimpleDateFormat("dd/MM/yy HH:mm").format(date);
                    msgObj.setDate(month_name);
                } else {
                    Log.d(TAG, "Not found post time");
                }
            } catch (Exception e) {
            }

            return msgObj;
        }
    }

    /**
     * Returns an empty object for every input, null included, so the dispatcher always gets a
     * non-null result from this path.
     */
    public static NotifContentObj getInfoDefault(SBNWrapper sbn) {

        NotifContentObj msgObj = new NotifContentObj();
        return msgObj;
    }
}
