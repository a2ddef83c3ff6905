// Part of the music app stand-in: stands in for the system's media router service, which
// Robolectric answers with the built-in speaker alone. The system lists the routes this phone can
// play to: the built-in speaker (its volume is the music stream's) and, on the network, a Cast
// speaker and a TV that are also the account's Connect devices (the speaker names its Connect id
// in its extras) and a speaker that is not. A router that registers gets them at once; a transfer
// to a network route gets no answer, as its provider app is not installed here.
package com.spotify.music.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.IMediaRouter2;
import android.media.IMediaRouterService;
import android.media.MediaRoute2Info;
import android.os.Bundle;
import android.os.RemoteException;

import org.robolectric.shadows.MediaRouterServiceDelegate;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public final class RouteService extends MediaRouterServiceDelegate {
    private static final String PROVIDER = "com.google.android.gms/.cast.CastMediaRoute2Provider";
    /** The Connect id the Cast speaker carries in its extras (the account's "Kitchen speaker"). */
    public static final String KITCHEN_CONNECT_ID = "7c1e4b9a2d5f8e3b6a0c9d2e5f8a1b4c7d0e3f6a";

    private final AudioManager audio;
    private final List<MediaRoute2Info> network = new ArrayList<>();

    private RouteService(Context context) {
        audio = context.getSystemService(AudioManager.class);
        Bundle kitchen = new Bundle();
        kitchen.putString("connect_device_id", KITCHEN_CONNECT_ID);
        network.add(remote("kitchen", "Kitchen speaker", MediaRoute2Info.TYPE_REMOTE_SPEAKER, 40, kitchen));
        network.add(remote("livingroom", "Living Room TV", MediaRoute2Info.TYPE_REMOTE_TV, 20, null));
        network.add(remote("bedroom", "Bedroom speaker", MediaRoute2Info.TYPE_REMOTE_SPEAKER, 50, null));
    }

    /** The service the app's process reaches under "media_router", fresh for each app start. */
    public static void install(Context context) {
        ShadowServiceManager.addBinderService(Context.MEDIA_ROUTER_SERVICE, IMediaRouterService.class,
                ReflectionHelpers.createDelegatingProxy(IMediaRouterService.class, new RouteService(context)));
    }

    private static MediaRoute2Info remote(String id, String name, int type, int volume, Bundle extras) {
        return new MediaRoute2Info.Builder(id, name)
                .setProviderId(PROVIDER)
                .setType(type)
                .addFeature(MediaRoute2Info.FEATURE_REMOTE_PLAYBACK)
                .addFeature(MediaRoute2Info.FEATURE_REMOTE_AUDIO_PLAYBACK)
                .setVolumeHandling(MediaRoute2Info.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(100)
                .setVolume(volume)
                .setExtras(extras)
                .build();
    }

    /** The built-in speaker, its volume that of the music stream. */
    @Override
    public List<MediaRoute2Info> getSystemRoutes() {
        List<MediaRoute2Info> out = new ArrayList<>();
        for (MediaRoute2Info r : super.getSystemRoutes()) {
            out.add(new MediaRoute2Info.Builder(r)
                    .setVolumeMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                    .setVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                    .build());
        }
        return out;
    }

    private List<MediaRoute2Info> allRoutes() {
        List<MediaRoute2Info> all = getSystemRoutes();
        all.addAll(network);
        return all;
    }

    public void registerRouter2(IMediaRouter2 router, String packageName) throws RemoteException {
        router.notifyRouterRegistered(allRoutes(), getSystemSessionInfo());
    }
}
