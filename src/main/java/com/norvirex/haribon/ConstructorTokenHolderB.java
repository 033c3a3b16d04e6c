/*
 * Holds one shared ConstructorTokenB, created when this class initializes.
 */
package com.norvirex.haribon;

final class ConstructorTokenHolderB {
    public static final ConstructorTokenB token = new ConstructorTokenB((byte) 0);
}
