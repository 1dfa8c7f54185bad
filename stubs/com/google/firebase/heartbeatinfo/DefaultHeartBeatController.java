// Stand-in for Firebase's DefaultHeartBeatController: b() records a heartbeat (a count and the last time).
package com.google.firebase.heartbeatinfo;

public class DefaultHeartBeatController {

    public int heartBeatCount = 0;
    public long lastHeartBeatMillis = 0;

    public synchronized void b() {
        heartBeatCount++;
        lastHeartBeatMillis = System.currentTimeMillis();
    }
}
