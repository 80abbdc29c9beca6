// Stand-in for the GCM network manager's Task from Google Play services GCM, which no package
// registry here serves: the service and tag of one piece of background work.
package com.google.android.gms.gcm;

public abstract class Task {

    private final String serviceName;
    private final String tag;

    Task(String serviceName, String tag) {
        this.serviceName = serviceName;
        this.tag = tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }
}
