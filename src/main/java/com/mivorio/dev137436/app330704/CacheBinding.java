package com.mivorio.dev137436.app330704;

/**
 * A screen's hold on the bound audio cache service; the screen drops it when the service
 * disconnects.
 */
final class CacheBinding {
}
