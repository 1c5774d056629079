// Stand-in for com.google.firebase.iid.FirebaseInstanceId: the library gets its token from Play services, absent here, so the device makes one and keeps it.
package com.google.firebase.iid;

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
        return FirebaseApp.getInstance().get(FirebaseInstanceId.class);
    }

    /** The instance id and its token, made once per installation. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0);
        if (!prefs.contains("id")) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            prefs.edit().putString("id", id).putString("token", id + ":" + UUID.randomUUID().toString().replace("-", "")).commit();
        }
        String id = prefs.getString("id", null), token = prefs.getString("token", null);
        return Tasks.forResult(new InstanceIdResult() {
            public String getId() { return id; }
            public String getToken() { return token; }
        });
    }
}
