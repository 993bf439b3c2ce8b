package com.valmelia.mcs_android.layer;

/**
 * A layer that forwards data up to several connections.
 */
public abstract interface RoutingLayer extends Layer {

}
