package com.ralrorel.dexprofile;

/**
 * Held by AccessService for the audio routing shortcuts; the routing itself goes through the
 * vendor AudioManager call found by reflection.
 */
public class AudioSystem {
}
