package com.valvotia.blackpinksong;

// A cache load that waits for the cache service connection; the screen drops it when the service disconnects
final class PendingLoad {
}
