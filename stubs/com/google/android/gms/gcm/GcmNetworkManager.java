// Stand-in for GcmNetworkManager from Google Play services GCM, which no package registry here
// serves: scheduled tasks are only kept in memory by tag (a new one replaces the old); none is
// ever run.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Map<String, Task> scheduledTasks = new HashMap<String, Task>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    /**
     * Always replaces a task with the same tag, while GCM keeps the older one unless
     * setUpdateCurrent(true) was given.
     */
    public synchronized void schedule(Task task) {
        scheduledTasks.put(task.getTag(), task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Task task = scheduledTasks.get(tag);
        if (task != null && service.getName().equals(task.getServiceName())) {
            scheduledTasks.remove(tag);
        }
    }
}
