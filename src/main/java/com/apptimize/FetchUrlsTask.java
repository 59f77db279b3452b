/*
 * Walks a list of URL strings, logging each at verbose level with a fixed prefix and requesting it
 * through the ResourceLoader. Each request gets a UrlFetchCallback that refers back to this task,
 * so the callback can reach urls, apiClient and urlsHash.
 */
package com.apptimize;

import java.util.List;

/**
 * Fetches each of the given URLs through the API client.
 */
final class FetchUrlsTask extends AbstractTask{
    private static final String urlPrefix;

    static {
        // Decodes the obfuscated log prefix.
        char[] chars = "".toCharArray();
        // Each character is XORed with one of five keys picked by its index modulo 5, and the
        // resulting string is interned.
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        urlPrefix = new String(chars).intern();
    }

    /**
     * Raw List; run casts it to List<String>, so a non-String element fails with
     * ClassCastException when the loop reaches it.
     */
    final List urls;
    final ResourceLoader apiClient;
    final String urlsHash;

    FetchUrlsTask(List list, ResourceLoader resourceLoader, String hash) {
        this.urls = list;
        this.apiClient = resourceLoader;
        this.urlsHash = hash;
    }

    @Override
    public void run() {
        // When Constants.singlePass is 0 every URL is fetched in list order; any other value stops
        // the loop after the first URL.
        final int test = Constants.singlePass;

        for (final String url : (List<String>) urls) {
            Logger.verbose(ResourceLoader.logTag, urlPrefix + url);
            apiClient.fetch(url, "", new UrlFetchCallback(this));
            if (test != 0) break;
        }
    }
}
