/*
 * getAdvertisingIdInfo first refuses the main thread and checks that the store package is
 * installed. It then binds the identifier service and waits up to ten seconds for the binder,
 * which the connection callback hands over through a one-slot queue. getId sends that binder a
 * single transaction carrying the interface token and reads the id string from the reply. Once the
 * bind has succeeded, the service is unbound on every path, including timeout and a failed
 * transaction.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services by binding its identifier service and
 * speaking the binder protocol directly, so the Play services library is not needed.
 */
public final class AdvertisingIdClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static final class AdInfo {
        private final String mId;

        AdInfo(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    private AdvertisingIdClient() {
    }

    // Blocks while the service binds, so it must run on a background thread.
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot be called from the main thread");

        // throws NameNotFoundException when the Play store is missing
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        // The queue holds one binder, which onServiceConnected passes to the waiting caller; offer
        // never blocks, so a second connection's binder is dropped while the slot is full.
        final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                queue.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION);
        intent.setPackage(SERVICE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            throw new IllegalStateException("Advertising id service not available");
        try {
            // poll returns null if no connection arrives within ten seconds, and that becomes the
            // exception below.
            IBinder binder = queue.poll(10, TimeUnit.SECONDS);
            if (binder == null)
                throw new IllegalStateException("Timed out binding the advertising id service");
            return new AdInfo(getId(binder));
        } finally {
            // Runs after success, timeout and transaction errors alike, so the binding never
            // outlives the call.
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            // The first transaction code of the service interface answers with the id;
            // readException rethrows any exception the remote side wrote ahead of the string.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from a pool and go back to it even when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }
}
