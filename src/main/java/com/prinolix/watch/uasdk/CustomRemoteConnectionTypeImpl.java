/*
 * Represents a remote connection type as eleven strings of display text, logo links and an OAuth
 * link, layered over the SDK base class that keeps the link map. The copy constructor fills the
 * strings from any RemoteConnectionType's getters, and copies the link map only when the source is
 * a RemoteConnectionTypeImpl. For transport between Android components, writeToParcel writes the
 * base data and then the strings. CREATOR rebuilds an instance through the private Parcel
 * constructor, which must read them back in that same order. getRef turns the first "self" link
 * into an entity reference.
 */
package com.prinolix.watch.uasdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.ua.sdk.EntityRef;
import com.ua.sdk.internal.Link;
import com.ua.sdk.internal.LinkEntityRef;
import com.ua.sdk.internal.Precondition;
import com.ua.sdk.remoteconnection.RemoteConnectionType;
import com.ua.sdk.remoteconnection.RemoteConnectionTypeImpl;

import java.util.ArrayList;

/**
 * RemoteConnectionType provides information and links relating to an
 * RemoteConnectionType.
 */
public class CustomRemoteConnectionTypeImpl extends RemoteConnectionTypeImpl
        implements RemoteConnectionType, Parcelable {

    /**
     * Returns null when there is no "self" link list or it is empty. Otherwise it builds the
     * reference from the id and href of the first self link only, so any further self links are
     * ignored. A new reference object is built on each call.
     */
    @Override
    public EntityRef<RemoteConnectionType> getRef() {
        EntityRef<RemoteConnectionType> ref = null;
        ArrayList<Link> selfLinks = getLinks("self");
        if (selfLinks != null && !selfLinks.isEmpty()) {
            ref = new LinkEntityRef<RemoteConnectionType>(selfLinks.get(0).getId(), selfLinks.get(0).getHref());
        }
        return ref;
    }


    /**
     * These eleven fields are the state every getter and setter below reads and writes. They are
     * parceled in declaration order, and that order is the contract between writeToParcel and the
     * Parcel constructor.
     */
    private String type;
    private String recorderTypeKey;
    private String name;
    private String introHeadingStr;
    private String introBodyStr;
    private String disconnectStr;
    private String disconnectCancelStr;
    private String disconnectConfirmStr;
    private String logoLink;
    private String logoLinkLight;
    private String oAuthLink;

    /**
     * Leaves every string field null; callers fill them through the setters.
     */
    public CustomRemoteConnectionTypeImpl() {}

    /**
     * Copies field by field through the interface getters, after the precondition check on the
     * source. Links come across only when the source is a RemoteConnectionTypeImpl, because the
     * link map is reached through that class; any other implementation gives a copy without its
     * links.
     */
    protected CustomRemoteConnectionTypeImpl(RemoteConnectionType remoteConnectionType) {
        Precondition.isNotNull(remoteConnectionType, "remoteConnectionType");

        this.type = remoteConnectionType.getType();
        this.recorderTypeKey = remoteConnectionType.getRecorderTypeKey();
        this.name = remoteConnectionType.getName();
        this.introHeadingStr = remoteConnectionType.getIntroHeadingStr();
        this.introBodyStr = remoteConnectionType.getIntroBodyStr();
        this.disconnectStr = remoteConnectionType.getDisconnectStr();
        this.disconnectCancelStr = remoteConnectionType.getDisconnectCancelStr();
        this.disconnectConfirmStr = remoteConnectionType.getDisconnectConfirmStr();
        this.logoLink = remoteConnectionType.getLogoLink();
        this.logoLinkLight = remoteConnectionType.getLogoLinkLight();
        this.oAuthLink = remoteConnectionType.getOAuthLink();

        if (remoteConnectionType instanceof RemoteConnectionTypeImpl) {
            RemoteConnectionTypeImpl remoteConnectionTypeImpl = (RemoteConnectionTypeImpl) remoteConnectionType;
            copyLinkMap(remoteConnectionTypeImpl.getLinkMap());
        }
    }

    /**
     * Zero declares that the parceled contents hold no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getRecorderTypeKey() {
        return recorderTypeKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIntroHeadingStr() {
        return introHeadingStr;
    }

    @Override
    public String getIntroBodyStr() {
        return introBodyStr;
    }

    @Override
    public String getDisconnectStr() {
        return disconnectStr;
    }

    @Override
    public String getDisconnectCancelStr() {
        return disconnectCancelStr;
    }

    @Override
    public String getDisconnectConfirmStr() {
        return disconnectConfirmStr;
    }

    @Override
    public String getLogoLink() {
        return logoLink;
    }

    @Override
    public String getLogoLinkLight() {
        return logoLinkLight;
    }

    @Override
    public String getOAuthLink() {
        return oAuthLink;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setRecorderTypeKey(String recorderTypeKey) {
        this.recorderTypeKey = recorderTypeKey;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setIntroHeadingStr(String introHeadingStr) {
        this.introHeadingStr = introHeadingStr;
    }

    @Override
    public void setIntroBodyStr(String introBodyStr) {
        this.introBodyStr = introBodyStr;
    }

    @Override
    public void setDisconnectStr(String disconnectStr) {
        this.disconnectStr = disconnectStr;
    }

    @Override
    public void setDisconnectCancelStr(String disconnectCancelStr) {
        this.disconnectCancelStr = disconnectCancelStr;
    }

    @Override
    public void setDisconnectConfirmStr(String disconnectConfirmStr) {
        this.disconnectConfirmStr = disconnectConfirmStr;
    }

    @Override
    public void setLogoLink(String logoLink) {
        this.logoLink = logoLink;
    }

    @Override
    public void setLogoLinkLight(String logoLinkLight) {
        this.logoLinkLight = logoLinkLight;
    }

    @Override
    public void setOAuthLink(String oAuthLink) {
        this.oAuthLink = oAuthLink;
    }

    /**
     * The base class data goes first and the eleven strings follow in a fixed order. The private
     * Parcel constructor reads in exactly this order, so adding or moving a field means changing
     * both methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(recorderTypeKey);
        dest.writeString(name);
        dest.writeString(introHeadingStr);
        dest.writeString(introBodyStr);
        dest.writeString(disconnectStr);
        dest.writeString(disconnectCancelStr);
        dest.writeString(disconnectConfirmStr);
        dest.writeString(logoLink);
        dest.writeString(logoLinkLight);
        dest.writeString(oAuthLink);
    }

    /**
     * Reads the superclass data, then the strings strictly in sequence. Swapping two lines here or in writeToParcel silently
     * shifts every later field. Null strings round-trip as null through Parcel.
     */
    private CustomRemoteConnectionTypeImpl(Parcel in){
        super(in);
        type = in.readString();
        recorderTypeKey = in.readString();
        name = in.readString();
        introHeadingStr = in.readString();
        introBodyStr = in.readString();
        disconnectStr = in.readString();
        disconnectCancelStr = in.readString();
        disconnectConfirmStr = in.readString();
        logoLink = in.readString();
        logoLinkLight = in.readString();
        oAuthLink = in.readString();
    }

    /**
     * Android finds this field by its name to rebuild instances on the receiving side.
     * createFromParcel hands the whole Parcel to the private constructor, which consumes the base
     * data and then the strings.
     */
    public static Parcelable.Creator<CustomRemoteConnectionTypeImpl> CREATOR = new Parcelable.Creator<CustomRemoteConnectionTypeImpl>(){

        @Override
        public CustomRemoteConnectionTypeImpl createFromParcel(Parcel in) {
            return new CustomRemoteConnectionTypeImpl(in);
        }

        @Override
        public CustomRemoteConnectionTypeImpl[] newArray(int size) {
            // Returns an array of the requested length with every slot null, as Parcel needs when
            // reading typed arrays.
            return new CustomRemoteConnectionTypeImpl[size];
        }
    };
}
