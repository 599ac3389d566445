package com.renverel.adapter;

/**
 * What the start drives the player through.
 */
public interface WindowController {

    // GAP: the methods the start calls come with the Start issue
}
