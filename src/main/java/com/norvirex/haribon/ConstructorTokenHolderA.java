/*
 * Holds one shared ConstructorTokenA, created when this class initializes.
 */
package com.norvirex.haribon;

final class ConstructorTokenHolderA {
    public static final ConstructorTokenA token = new ConstructorTokenA((byte) 0);
}
