package com.torsavio.cloud;

class P2PTunnel$24
{
    /**
     * Holds the P2PTunnel instance passed to the constructor.
     */
    final P2PTunnel _Outer;

    P2PTunnel$24(P2PTunnel Tunnel)
    {
        _Outer = Tunnel;
    }
}
