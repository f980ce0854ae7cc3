package com.zenvobex.android;

/**
 * The one failover source HorizonLiveStatus may try: the same live stream in the other of the two
 * formats HorizonFlowUi offers.
 */
public final class HorizonLiveSources {
    private HorizonLiveSources() {
    }

    static String alternate(String url) {
        if (url == null || url.isEmpty()) return null;
        // The extension is read from the end of the path; the query and fragment stay as they are.
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) end = query;
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        String path = url.substring(0, end);
        String rest = url.substring(end);
        if (path.endsWith(".ts")) return path.substring(0, path.length() - 3) + ".m3u8" + rest;
        if (path.endsWith(".m3u8")) return path.substring(0, path.length() - 5) + ".ts" + rest;
        return null;
    }
}
