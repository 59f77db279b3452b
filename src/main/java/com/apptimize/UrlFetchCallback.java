/*
 * Logs how one URL fetch for a FetchUrlsTask ended, tagging each line with the task's urlsHash.
 * Success and cancellation log at verbose level, success with the fetched URL, and failure logs as
 * a warning; finishing logs nothing.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Reports how the fetch of one of a task's URLs ended.
 */
class UrlFetchCallback implements ConnectionListener<String> {
    private final FetchUrlsTask task;

    UrlFetchCallback(FetchUrlsTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String value, HttpURLConnection connection) {
        Logger.verbose(ResourceLoader.logTag, "Fetched " + connection.getURL() + " for " + task.urlsHash);
    }

    @Override
    public void onCancel() {
        Logger.verbose(ResourceLoader.logTag, "Fetch cancelled while offline for " + task.urlsHash);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFailure() {
        Logger.warn(ResourceLoader.logTag, "A fetch failed for " + task.urlsHash);
    }
}
