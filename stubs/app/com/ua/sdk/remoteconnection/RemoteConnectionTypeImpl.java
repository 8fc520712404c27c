package com.ua.sdk.remoteconnection;

import android.os.Parcel;
import android.os.Parcelable;

import com.ua.sdk.internal.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fitness platform SDK's base remote connection type: it holds the links by
 * relation name and parcels them ahead of a subclass's own fields.
 */
public abstract class RemoteConnectionTypeImpl implements RemoteConnectionType, Parcelable {

    private final Map<String, ArrayList<Link>> links = new HashMap<String, ArrayList<Link>>();

    protected RemoteConnectionTypeImpl() {
    }

    protected RemoteConnectionTypeImpl(Parcel in) {
        for (int rels = in.readInt(); rels > 0; rels--) {
            String rel = in.readString();
            ArrayList<Link> list = new ArrayList<Link>();
            for (int n = in.readInt(); n > 0; n--) {
                list.add(new Link(in.readString(), in.readString()));
            }
            links.put(rel, list);
        }
    }

    public ArrayList<Link> getLinks(String rel) {
        return links.get(rel);
    }

    public Map<String, ArrayList<Link>> getLinkMap() {
        return links;
    }

    protected void copyLinkMap(Map<String, ArrayList<Link>> linkMap) {
        for (Map.Entry<String, ArrayList<Link>> entry : linkMap.entrySet()) {
            links.put(entry.getKey(), new ArrayList<Link>(entry.getValue()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(links.size());
        for (Map.Entry<String, ArrayList<Link>> entry : links.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue().size());
            for (Link link : entry.getValue()) {
                dest.writeString(link.getId());
                dest.writeString(link.getHref());
            }
        }
    }
}
