// Stand-in for the P2P SDK's LAN search result: one camera found by the loopback
// replacement's SearchDID.
package com.p2p.pppp_api;

/**
 * One camera that answered a LAN search: its DID, model name and IP address.
 */
public class SearchLAN_Result {
    private final String did;
    private final String model;
    private final String ip;

    public SearchLAN_Result(String did, String model, String ip) {
        this.did = did;
        this.model = model;
        this.ip = ip;
    }

    public String getDevId() {
        return did;
    }

    public String getModelName() {
        return model;
    }

    public String getIPAddr() {
        return ip;
    }
}
