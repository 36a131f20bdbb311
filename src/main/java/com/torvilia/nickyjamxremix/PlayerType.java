package com.torvilia.nickyjamxremix;

/** How tracks are played: streamed from their URI. */
public enum PlayerType {
    STREAM
}
