package com.galnetra.magic.live.transfer

/**
 * The lock a Flutter request waits on; result holds Flutter's answer once it arrives.
 */
class ThreadLock(@Volatile var result: String)
