// Stand-in for the P2P SDK's session information structure: filled in by the
// loopback replacement's PPPP_APIs.PPPP_Check.
package com.p2p.pppp_api;

/**
 * Information about one open session, as filled in by {@link PPPP_APIs#PPPP_Check}.
 */
public class st_PPPP_Session {
    /** 0 = direct P2P, 1 = relay (a loopback or LAN peer is always 0). */
    public int mode;
    /** The peer's IP address. */
    public String remoteIp;
}
