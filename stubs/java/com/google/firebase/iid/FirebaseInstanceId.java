// Stand-in for com.google.firebase.iid.FirebaseInstanceId: the library gets its token from Play services, absent here, so the device makes one and keeps it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    /** As the library's Registrar builds it. */
    FirebaseInstanceId(FirebaseApp app, Subscriber subscriber, UserAgentPublisher userAgent, HeartBeatInfo heartBeat,
                       FirebaseInstallationsApi installations) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return app.get(FirebaseInstanceId.class);
    }

    /** The store of the instance id and its token, made once per installation. */
    private SharedPreferences prefs() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return prefs;
    }

    public String getId() {
        return prefs().getString("id", null);
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public Task<InstanceIdResult> getInstanceId() {
        String id = getId(), token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return id; }
            public String getToken() { return token; }
        });
    }

    /** Whether messaging starts by itself (FirebaseMessaging.isAutoInitEnabled calls it under this name); on unless set off. */
    public boolean zzh() {
        return prefs().getBoolean("auto_init", true);
    }

    /** Sets it (FirebaseMessaging.setAutoInitEnabled). */
    public void zzb(boolean enabled) {
        prefs().edit().putBoolean("auto_init", enabled).apply();
    }
}
