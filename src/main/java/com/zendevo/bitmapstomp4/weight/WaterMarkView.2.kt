package com.zendevo.bitmapstomp4.weight

// Rounds an odd value down to the next even one.
fun Int.courtship(): Int = if (this % 2 == 0) this else this - 1
