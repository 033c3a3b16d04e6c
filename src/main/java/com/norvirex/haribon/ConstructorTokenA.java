/*
 * Only package code can create instances, through the byte constructor.
 */
package com.norvirex.haribon;

public final class ConstructorTokenA {
    private ConstructorTokenA() {
    }

    ConstructorTokenA(byte ignored) {
        this();
    }
}
