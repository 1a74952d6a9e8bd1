package com.valvotia.blackpinksong;

/**
 * The name the player screen asks for the network under; the answer is NetworkState's.
 */
public final class StorageCheck {

    private StorageCheck() {
    }

    public static boolean isNetworkAvailable() {
        return NetworkState.isConnected();
    }
}
