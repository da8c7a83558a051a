/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.mitetia.t4android.views;

public class TiledLayout {}
