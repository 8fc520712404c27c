package com.ua.sdk.remoteconnection;

import com.ua.sdk.EntityRef;

/**
 * Stand-in for the fitness platform SDK's description of a connected app or device (a remote
 * connection type): its texts and logo and OAuth links.
 */
public interface RemoteConnectionType {

    EntityRef<RemoteConnectionType> getRef();

    String getType();

    void setType(String type);

    String getRecorderTypeKey();

    void setRecorderTypeKey(String recorderTypeKey);

    String getName();

    void setName(String name);

    String getIntroHeadingStr();

    void setIntroHeadingStr(String introHeadingStr);

    String getIntroBodyStr();

    void setIntroBodyStr(String introBodyStr);

    String getDisconnectStr();

    void setDisconnectStr(String disconnectStr);

    String getDisconnectCancelStr();

    void setDisconnectCancelStr(String disconnectCancelStr);

    String getDisconnectConfirmStr();

    void setDisconnectConfirmStr(String disconnectConfirmStr);

    String getLogoLink();

    void setLogoLink(String logoLink);

    String getLogoLinkLight();

    void setLogoLinkLight(String logoLinkLight);

    String getOAuthLink();

    void setOAuthLink(String oAuthLink);
}
