/*
 * Callable that lets an executor run one step on a stored heartbeat controller: call invokes the
 * controller's b method and returns null as its result.
 */
package app.heartbeat;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;

import java.util.concurrent.Callable;

public final class HeartBeatCallable implements Callable {

    public final DefaultHeartBeatController controller;

    public HeartBeatCallable(DefaultHeartBeatController defaultHeartBeatController) {
        this.controller = defaultHeartBeatController;
    }

    @Override
    public final Object call() {
        controller.b();
        return null;
    }
}
