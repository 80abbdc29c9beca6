// Stand-in for OneoffTask from Google Play services GCM, which no package registry here serves:
// a task meant to run once. The stand-in never runs tasks, so only the service and tag are kept;
// the timing, network, charging and extras settings are accepted and dropped.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

    private OneoffTask(String serviceName, String tag) {
        super(serviceName, tag);
    }

    public static class Builder {

        private String serviceName;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        /**
         * Checks nothing, while GCM's builder throws IllegalArgumentException when the service,
         * tag or execution window is missing.
         */
        public OneoffTask build() {
            return new OneoffTask(serviceName, tag);
        }
    }
}
