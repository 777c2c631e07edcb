/*
 * A one-constant enum, so any PlayMode value is STREAM.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

/**
 * How remote tracks are played: STREAM plays them from the network.
 */
public enum PlayMode {
    STREAM
}
