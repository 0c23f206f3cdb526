/*
 * Stand-in for the Firebase JobDispatcher library's Job and Job.Builder (no registry serves that
 * library): the description of a job as the app builds it. The stand-in driver never runs a job,
 * so only the tag is kept.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A job for FirebaseJobDispatcher: the service to run, its tag, when and how often.
 */
public final class Job {

    final String tag;

    private Job(String tag) {
        this.tag = tag;
    }

    public static final class Builder {

        private String tag;

        Builder() {
        }

        public Builder setService(Class<?> service) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        public Job build() {
            return new Job(tag);
        }
    }
}
