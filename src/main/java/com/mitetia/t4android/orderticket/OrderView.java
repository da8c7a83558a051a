/*
 * Declares an abstract base type with no members of its own.
 */
package com.mitetia.t4android.orderticket;

public abstract class OrderView
{

}
