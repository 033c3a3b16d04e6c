/*
 * Only package code can create instances, through the byte constructor.
 */
package com.norvirex.haribon;

public final class ConstructorTokenB {
    private ConstructorTokenB() {
    }

    ConstructorTokenB(byte ignored) {
        this();
    }
}
