package com.renverel.player;

import java.util.Random;

import com.renverel.adapter.DatabaseAdapter;

/**
 * The id of this user's player, made once and kept with the player's stored objects.
 */
public class ClientID {

    private static final String CLIENT_ID = "ClientID";

    public static synchronized Long getClientID() {
        Object id = DatabaseAdapter.readObject(CLIENT_ID);
        // A stored value that is not a Long, null included, is replaced, and the mask keeps the
        // new id non-negative.
        if (!(id instanceof Long)) {
            id = new Long(new Random().nextLong() & Long.MAX_VALUE);
            DatabaseAdapter.writeObject(id, CLIENT_ID);
        }
        return (Long) id;
    }
}
