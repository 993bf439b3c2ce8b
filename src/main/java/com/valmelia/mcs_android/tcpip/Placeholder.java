/*
 * Declares an empty final class with no fields or methods.
 */
package com.valmelia.mcs_android.tcpip;

public final class Placeholder {

}
