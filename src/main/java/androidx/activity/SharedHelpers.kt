/*
 * Small shared helpers: a checked float clamp, hash combiners that fold values with the factor 31,
 * a builder for record-style strings, and a releaser that picks the close, shutdown, recycle or
 * release call by runtime type. For an ExecutorService it waits for termination and keeps the
 * caller's interrupt status.
 */
package androidx.activity

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/**
 * Clamps after rejecting NaN bounds and min above max, e.g. value 5, min 0, max 3 gives
 * max(5,0)=5, then min(3,5)=3; a NaN value comes back as NaN.
 */
fun clampChecked(value: Float, min: Float, max: Float): Float {
  kotlin.require(min.isNaN().not()) { "min is NaN" }
  kotlin.require(max.isNaN().not()) { "max is NaN" }
  kotlin.require(java.lang.Float.compare(min, max) <= 0) { "$min > $max" }
    return kotlin.math.min(max, kotlin.math.max(value, min))
}

/**
 * Each value becomes 31*result+hashCode, null counts as 0, and overflow wraps, e.g. seed 1 with 2
 * and 3 gives 31*1+2=33, then 31*33+3=1026; the overloads below repeat this.
 */
fun hashOf(seed: Int, value1: Any?, value2: Any?): Int {
  var result = seed
    result = (31 * result + value1.hashCode())
    result = (31 * result + value2.hashCode())
    return result
}

fun hashOf(seed: Int, value1: Any?, value2: Any?, value3: Any?): Int {
  var result = seed
    result = (31 * result + value1.hashCode())
    result = (31 * result + value2.hashCode())
    result = (31 * result + value3.hashCode())
    return result
}

fun hashOf(seed: Int, value1: Any?, value2: Any?, value3: Any?, value4: Any?): Int {
  var result = seed
    result = (31 * result + value1.hashCode())
    result = (31 * result + value2.hashCode())
    result = (31 * result + value3.hashCode())
    result = (31 * result + value4.hashCode())
    return result
}

fun hashOf(long: Long, obj: Any?): Int {
  var result = long.hashCode()
    result = (31 * result + obj.hashCode())
    return result
}

fun hashOf(obj1: Any?, obj2: Any?): Int {
  var result = obj1.hashCode()
    result = (31 * result + obj2.hashCode())
    return result
}

fun hashOf(obj1: Any?, obj2: Any?, obj3: Any?, obj4: Any?): Int {
  var result = obj1.hashCode()
    result = (31 * result + obj2.hashCode())
    result = (31 * result + obj3.hashCode())
    result = (31 * result + obj4.hashCode())
    return result
}

fun hashOf(first: Boolean, obj1: Any?, obj2: Any?): Int {
  var result = first.hashCode()
    result = (31 * result + obj1.hashCode())
    result = (31 * result + obj2.hashCode())
    return result
}

/**
 * The i-th key is paired with values[i], so values needs at least as many entries as keys or
 * indexing throws, e.g. Point with "a;b" and 1, 2 gives "Point[a=1, b=2]", and an empty key string
 * gives "Point[]".
 */
fun recordToString(
  values: Array<Any?>,
  clazz: Class<*>,
  keysAsString: String
): String {
  // Like Java's String.split, trailing empty keys are dropped.
  val keys = if (keysAsString.isEmpty()) arrayOf<String>() else keysAsString.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
  val builder = StringBuilder()
  builder.append(clazz.simpleName)
  builder.append("[")
  for (i in keys.indices) {
    builder.append(keys[i])
    builder.append("=")
    builder.append(values[i])
    if (i != keys.size - 1) builder.append(", ")
  }
  return builder.append("]").toString()
}

/**
 * Types are tested in this order, and null or any unmatched type reaches the last branch, which
 * always throws IllegalArgumentException.
 */
fun closeResource(autoCloseable: Any?) {
  return when (autoCloseable) {
    is AutoCloseable
    -> {
      autoCloseable.close()
    }
    is ExecutorService
    -> {
      autoCloseable.shutdownAndAwait()
    }
    is TypedArray
    -> {
      autoCloseable.recycle()
    }
    is MediaMetadataRetriever
    -> {
      autoCloseable.release()
    }
    is MediaDrm
    -> {
      autoCloseable.release()
    }
        else -> throwNotCloseable(autoCloseable)
  }
}

fun ExecutorService.shutdownAndAwait() {
  // The shared common pool is never shut down.
  if (this != ForkJoinPool.commonPool()) {
    var terminated = isTerminated
    if (!terminated) {
      shutdown()
      var isInterrupted = false
      // Waits in one-day slices, and only the first interrupt escalates to shutdownNow before
      // waiting resumes.
      while (!terminated) {
        try {
          terminated = awaitTermination(1L, TimeUnit.DAYS)
        } catch (e: InterruptedException) {
          if (!isInterrupted) {
            shutdownNow()
            isInterrupted = true
          }
        }
      }
      // Restores the interrupt flag the catch consumed, so callers still see it.
      if (isInterrupted) {
        Thread.currentThread().interrupt()
      }
    }
  }
}

fun throwNotCloseable(value: Any?) {
  throw IllegalArgumentException()
}
