// Stand-in for the P2P SDK's SearchDID (LAN search for cameras): a small replacement that asks the
// camera server named by PPPP_Initialize's init string over a loopback UDP socket.
package com.p2p.pppp_api;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * LAN search: sends the datagram "PPPP-LAN-SEARCH" to the init string's host:port (UDP) and
 * collects one answer "did=&lt;DID&gt;;model=&lt;MODEL&gt;;name=&lt;NAME&gt;" per camera until the timeout,
 * dropping duplicate DIDs. Needs {@link PPPP_APIs#PPPP_Initialize} first; without it the search
 * finds nothing.
 */
public final class SearchDID {
    private static final byte[] REQUEST = "PPPP-LAN-SEARCH".getBytes(StandardCharsets.US_ASCII);
    private static final int POLL_MS = 100;
    private static final SearchDID INSTANCE = new SearchDID();

    private volatile int timeoutMs = 3000;
    /** Bumped by cancel(); a search ends when it changes. */
    private volatile int cancelCount;

    /** Called once, on the searching thread, when a search ends. */
    public interface searchLANCallback {
        void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> list);
    }

    private SearchDID() {
    }

    /** The shared instance; the context is not used. */
    public static SearchDID geInstance(Context ctx) {
        return INSTANCE;
    }

    /** How long a search collects answers, in milliseconds (default 3000). */
    public SearchDID setTimeout(int ms) {
        timeoutMs = ms;
        return this;
    }

    /**
     * Searches on the calling thread and then calls cb with the cameras found. The request is
     * sent once a second, at most {@code seconds} times (at least once); answers are collected
     * until the timeout. Both kinds of search get the same plain answer; with neither asked for,
     * nothing is found. The last flag is not used.
     */
    public void searchLAN(int seconds, boolean unencrypted, boolean encrypted, searchLANCallback cb, boolean unused) {
        LinkedList<SearchLAN_Result> found = new LinkedList<>();
        InetSocketAddress server = PPPP_APIs.serverAddress();
        if (server != null && (unencrypted || encrypted)) {
            search(server, Math.max(1, seconds), found);
        }
        if (cb != null) {
            cb.onFetchDeviceListCompleted(found);
        }
    }

    /** Ends running searches early; their callbacks get what was found so far. */
    public void cancel() {
        cancelCount++;
    }

    private void search(InetSocketAddress server, int sends, LinkedList<SearchLAN_Result> found) {
        int cancelAtStart = cancelCount;
        long start = System.nanoTime();
        long end = start + timeoutMs * 1_000_000L;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(POLL_MS);
            byte[] buf = new byte[1024];
            int sent = 0;
            while (System.nanoTime() < end && cancelCount == cancelAtStart) {
                if (sent < sends && System.nanoTime() - start >= sent * 1_000_000_000L) {
                    socket.send(new DatagramPacket(REQUEST, REQUEST.length, server));
                    sent++;
                }
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                add(found, new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8),
                        answer.getAddress().getHostAddress());
            }
        } catch (IOException e) {
            // network error: report what was found
        }
    }

    /** Adds the camera in the answer "did=..;model=..;name=.." unless its DID is already there. */
    private static void add(LinkedList<SearchLAN_Result> found, String answer, String ip) {
        String did = null;
        String model = "";
        for (String field : answer.split(";", 3)) {
            if (field.startsWith("did=")) {
                did = field.substring(4);
            } else if (field.startsWith("model=")) {
                model = field.substring(6);
            }
        }
        if (did == null || did.isEmpty()) {
            return;
        }
        for (SearchLAN_Result r : found) {
            if (r.getDevId().equals(did)) {
                return;
            }
        }
        found.add(new SearchLAN_Result(did, model, ip));
    }
}
