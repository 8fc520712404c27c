package com.prinolix.watch.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.prinolix.watch.stubs.StandInWatch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the started app's services in a test: the intents that the app starts
 * are delivered as parcels, MainService's to the instance that CDApplication bound.
 */
public final class AppServices {

    public static MainService mainService() {
        return ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mMainService");
    }

    /** Delivers MainService's started intents; returns the other services' intents, in order. */
    public static List<Intent> deliver() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<Intent>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(AppServices.class.getClassLoader());
            if (intent.getComponent().getClassName().equals(MainService.class.getName()))
                mainService().onStartCommand(intent, 0, 1);
            else
                others.add(intent);
        }
        return others;
    }

    /** What the watch's data channel received since the last call, in hex, once nothing more comes. */
    public static List<String> received(StandInWatch watch) {
        for (int size = -1, quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = watch.dataChannelWrites().size() == size ? quiet + 1 : 0;
            size = watch.dataChannelWrites().size();
        }
        List<String> hex = new ArrayList<String>();
        for (byte[] message : new ArrayList<byte[]>(watch.dataChannelWrites())) {
            StringBuilder s = new StringBuilder();
            for (byte b : message)
                s.append(String.format("%02X", b));
            hex.add(s.toString());
        }
        watch.dataChannelWrites().clear();
        return hex;
    }

    /** A text as an alert's first text carries it: CD 00 and 18 UTF-8 bytes, then CF and 19 at a time. */
    public static List<String> text(String text) {
        List<String> messages = new ArrayList<String>();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (i == 0 || (i - 18) % 19 == 0)
                messages.add(i == 0 ? "CD00" : "CF");
            messages.set(messages.size() - 1, messages.get(messages.size() - 1) + String.format("%02X", bytes[i]));
        }
        return messages;
    }
}
