/*
 * Stand-in for the LeadBolt ad network, which is not rebuilt: it is never available and shows
 * nothing.
 */
package com.norvirex.haribon;

public final class LeadBoltNetwork extends AdNetworkBase {
}
