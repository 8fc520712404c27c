/*
 * Turns a posted status-bar notification, or loose field values, into a flat record that can be
 * parcelled. The record holds the id, post time, package, icon, tag, ticker, flags, defaults, the
 * extras text and title, a per-package alert category and a derived display ticker (cwTicker). It
 * also holds the app-side seen, filtered and count state. The StatusBarNotification constructor
 * copies fields and then calls getTickerText, which picks the display text by package and
 * category. writeToParcel and readFromParcel must keep the same field order, because Parcel reads
 * are positional. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.prinolix.watch.domain;

import android.app.Notification;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.prinolix.watch.notification.NotifCategories;

public class SBNWrapper implements Parcelable {

    int sbnID;
    /**
     * Boxed so it can stay null until set; writeToParcel unboxes it through writeLong.
     */
    Long postTime = null;
    String packageName;
    int icon;
    String tag;
    String ticker;
    /**
     * seen and filtered are app state, not notification data; both notification-based constructors
     * start filtered as false.
     */
    boolean seen;
    boolean filtered;
    int flags;
    /**
     * Alert category looked up from NotifCategories.PACKAGE_NOTIFICATION_MAP by package; 0 when
     * the package has no entry.
     */
    int category;
    int defaults;
    String extraText;
    String extraTitle;
    /**
     * Starts at 1 in both value-taking constructors; the no-arg constructor leaves it at 0.
     */
    int count;
    /**
     * Display text chosen by getTickerText; it can differ from the raw ticker, for example title
     * plus text joined by ": ".
     */
    String cwTicker;

    /**
     * Builds a record without a StatusBarNotification: flags and defaults are 0, extras are null,
     * filtered is false and count is 1, with the category and cwTicker taken as given.
     */
    public SBNWrapper(int sbnID, Long postTime, String packageName, int icon, String tag, String ticker, boolean seen, int category, String cwTicker) {
        this.sbnID = sbnID;
        this.postTime = postTime;
        this.packageName = packageName;
        this.icon = icon;
        this.tag = tag;
        this.ticker = ticker;
        this.seen = seen;
        this.filtered = false;
        this.flags = 0;
        this.category = category;
        this.defaults = 0;
        this.extraText = null;
        this.extraTitle = null;
        this.count = 1;
        this.cwTicker = cwTicker;
    }

    public SBNWrapper(StatusBarNotification sbn, boolean seen) {
        this.sbnID = sbn.getId();
        this.postTime = sbn.getPostTime();
        this.packageName = sbn.getPackageName();
        this.icon = sbn.getNotification().icon;
        this.tag = sbn.getTag();
        // ticker stays null when the notification has no tickerText; it must be set before the
        // next line, because getTickerText starts from it.
        if (sbn.getNotification().tickerText != null) this.ticker = sbn.getNotification().tickerText.toString();
        this.cwTicker = getTickerText(sbn);
        this.seen = seen;
        this.filtered = false;

        flags = sbn.getNotification().flags;
        defaults = sbn.getNotification().defaults;

        // The extras Bundle only exists from KitKat (API 19), so older builds keep both extras
        // fields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (sbn.getNotification().extras.get(Notification.EXTRA_TEXT) != null) {
                // toString is used because the stored value may be a CharSequence rather than a
                // String.
                extraText = sbn.getNotification().extras.get(Notification.EXTRA_TEXT).toString();
            }
            if (sbn.getNotification().extras.get(Notification.EXTRA_TITLE) != null) {
                extraTitle = sbn.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
            }
        } else {
            extraText = null;
            extraTitle = null;
        }

        // A package missing from the map gets category 0, which also keeps getTickerText out of
        // its category-5 branch.
        if (NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()) != null) {
            category = NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()).getAlertCategory();
        } else {
            category = 0;
        }
        this.count = 1;
    }

    /**
     * Starts from the raw ticker and rewrites it by package. Category-5 packages take the first
     * branch: they need KitKat, plus either EXTRA_TEXT present as a String (getString gives null
     * for other types) or one specific package that is let in without it. All other packages take
     * the else branch. For example, the first special-cased package with title "Ann" and text "Hi"
     * returns "Ann: Hi". With no title, that package falls through and ends with the extra text
     * alone.
     */
    private String getTickerText(StatusBarNotification sbn) {
        String text = ticker;
        if (NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()) != null &&
                NotifCategories.PACKAGE_NOTIFICATION_MAP.get(sbn.getPackageName()).getAlertCategory() == 5 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (
                sbn.getPackageName().equals("com.ifttt.ifttt") ||
                        sbn.getNotification().extras.getString(Notification.EXTRA_TEXT) != null
        )) {
            if (sbn.getPackageName().equals("com.textra")) {
                Log.d("SBNWrapper", "Return notiifcation extra text and title for textra");
                String title = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
                if (title != null) {
                    text = title + ": " + sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
                    return text;
                }
            }
            // Two packages keep the raw ticker even inside the category-5 branch.
            if (sbn.getPackageName().equals("com.google.android.apps.messaging")) {
                text = ticker;
            } else if (sbn.getPackageName().equals("com.jb.gosms")) {
                text = ticker;
            } else if (sbn.getPackageName().equals("kik.android")) {
                // Joins title and text with ": ", for example "Ann" and "Hi" give "Ann: Hi".
                text = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE) +
                        ": " + sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);

            } else {
                Log.d("SBNWrapper", "Return notiifcation extra text for IFTTT or SMS");
                // Any other category-5 package shows only its EXTRA_TEXT.
                text = sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
            }

        } else {
            if (sbn.getPackageName().equals("com.loudtalks")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only the exact flag values 1 and 98 are handled; any other value leaves text as
                // the ticker.
                if (sbn.getNotification().flags == 1) {
                    text = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE) + ": " +
                            sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
                } else if (sbn.getNotification().flags == 98) {
                    String extraText = sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
                    if (extraText != null && extraText.matches(".*\\d+.*")) {   // If contains any digit
                        text = extraText;
                    }
                }
            }
            // Extra check for Kakaotalk notifications
            if(!sbn.getPackageName().equals("com.kakao.talk") &&
            // Extra check for Business calendar2 notifications
                    !sbn.getPackageName().equals("com.appgenix.bizcal") &&
            // Extra check for Email notifications
                    !sbn.getPackageName().equals("com.cloudmagic.mail") &&
                    text == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Title fallback only when text is still null on KitKat and up; the three excluded
                // packages keep null here.
                text = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);
            }

            if (sbn.getPackageName().equals("com.appgenix.bizcal") &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    text != null) {
                // Appends the extra text on a new line, for example "Meeting" and "10:00" give
                // "Meeting\n10:00". It is skipped when text is null.
                text = text + "\n" + sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
            }

            if (sbn.getPackageName().equals("com.android.server.telecom")) {
                String extraText = sbn.getNotification().extras.getString(Notification.EXTRA_TEXT);
                String extraTitle = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);

                // Overrides the earlier steps for this package. With title "Bob" and text "Missed
                // call from bob", the text alone is used, because the case-insensitive match finds
                // the title. With title "Bob" and text "Missed call", the result is "Bob Missed
                // call". A null title also uses the text.
                if (extraTitle == null || (extraText != null && extraText.toLowerCase().contains(extraTitle.toLowerCase()))) {
                    text = extraText;
                } else if (extraText == null) {
                    text = extraTitle;
                } else {
                    text = extraTitle + " " + extraText;
                }
            }
        }

        return text;
    }

    public SBNWrapper(Parcel parcel) {
        // Used by CREATOR; fields are read back in the order writeToParcel wrote them.
        readFromParcel(parcel);
    }

    public SBNWrapper() {
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or moved here must be mirrored in readFromParcel at the same position.
        dest.writeInt(sbnID);
        dest.writeLong(postTime);
        dest.writeString(packageName);
        dest.writeInt(icon);
        dest.writeString(tag);
        dest.writeString(ticker);
        // Both booleans travel as one two-element array; readFromParcel reads into an array of
        // that same length.
        dest.writeBooleanArray(new boolean[]{seen, filtered});
        // this.flags is needed because the parameter named flags shadows the field.
        dest.writeInt(this.flags);
        dest.writeInt(category);
        dest.writeInt(defaults);
        dest.writeString(extraText);
        dest.writeString(extraTitle);
        dest.writeInt(count);
        dest.writeString(cwTicker);
    }

    private void readFromParcel(Parcel parcel) {
        sbnID = parcel.readInt();
        postTime = parcel.readLong();
        packageName = parcel.readString();
        icon = parcel.readInt();
        tag = parcel.readString();
        ticker = parcel.readString();
        // Pre-sized to 2 so readBooleanArray can fill it; the length must match what was written.
        boolean[] b = new boolean[]{false, false};
        parcel.readBooleanArray(b);
        seen = b[0];
        filtered = b[1];
        flags = parcel.readInt();
        category = parcel.readInt();
        defaults = parcel.readInt();
        extraText = parcel.readString();
        extraTitle = parcel.readString();
        count = parcel.readInt();
        cwTicker = parcel.readString();
    }

    public static final Parcelable.Creator<SBNWrapper> CREATOR = new Parcelable.Creator<SBNWrapper>() {
        @Override
        public SBNWrapper createFromParcel(Parcel source) {
            return new SBNWrapper(source);
        }

        @Override
        public SBNWrapper[] newArray(int size) {
            return new SBNWrapper[size];
        }
    };

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public int getSbnID() {
        return sbnID;
    }

    public void setSbnID(int sbnID) {
        this.sbnID = sbnID;
    }

    public boolean equalSbnID(int id) {
        // True when the ids match or when either side is -2341345, so that value matches every id;
        // for example, a record with that id returns true for equalSbnID(7).
        return this.sbnID == id || this.sbnID == -2341345 || id == -2341345;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String text) {
        ticker = text;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getPostTime() {
        return postTime;
    }

    public void setPostTime(Long postTime) {
        this.postTime = postTime;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getFlags() {
        return flags;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getDefaults() {
        return defaults;
    }

    public void setDefaults(int defaults) {
        this.defaults = defaults;
    }

    public String getExtraText() {
        return extraText;
    }

    public String getExtraTitle() {
        return extraTitle;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setExtraTitle(String extraTitle) {
        this.extraTitle = extraTitle;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCwTicker() {
        return cwTicker;
    }

    public void setCwTicker(String cwTicker) {
        this.cwTicker = cwTicker;
    }

    @Override
    public String toString() {
        return "SBNWrapper{" +
                "sbnID=" + sbnID +
                ", postTime=" + postTime +
                ", packageName='" + packageName + '\'' +
                ", icon=" + icon +
                ", tag='" + tag + '\'' +
                ", ticker='" + ticker + '\'' +
                ", seen=" + seen +
                ", filtered=" + filtered +
                ", flags=" + flags +
                ", category=" + category +
                ", defaults=" + defaults +
                ", extraText='" + extraText + '\'' +
                ", extraTitle='" + extraTitle + '\'' +
                ", count=" + count +
                ", cwTicker='" + cwTicker + '\'' +
                '}';
    }
}
