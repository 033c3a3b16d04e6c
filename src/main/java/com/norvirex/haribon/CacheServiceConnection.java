/*
 * Connects the owner to its AudioCacheService. On connect it stores the service, sets the bound
 * flag and switches the service to the "Audio68335_cache.dat" cache. On disconnect it clears the
 * flag and calls the owner's onCacheDisconnected.
 */
package com.norvirex.haribon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio68335 owner;

    CacheServiceConnection(Audio68335 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        owner.cacheServiceBound = true;
        // This runs last, after the service field and flag are set on the owner.
        owner.audioCacheService.switchCache("Audio68335_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        owner.cacheServiceBound = false;
        owner.onCacheDisconnected();
    }
}
