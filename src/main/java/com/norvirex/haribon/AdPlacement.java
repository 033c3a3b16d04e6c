package com.norvirex.haribon;

/**
 * Where a banner goes; loadBanner takes it.
 */
public final class AdPlacement {
}
