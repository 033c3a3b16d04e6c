/*
 * Stand-in for an ad network that is not rebuilt: it is never available and shows nothing.
 */
package com.norvirex.haribon;

public final class FallbackNetworkFive extends AdNetworkBase {
}
