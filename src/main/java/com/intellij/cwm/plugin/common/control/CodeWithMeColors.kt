package com.intellij.cwm.plugin.common.control

import java.awt.Color

/**
 * The colours users are told apart by; a user gets one bucket (an index into the colours) for a session.
 */
object CodeWithMeColors {
  private val bucketColors: List<Color> = listOf(
    Color(0x3D, 0x8B, 0xF2),
    Color(0xE5, 0x5B, 0x3C),
    Color(0x4C, 0xB0, 0x50),
    Color(0xB3, 0x5C, 0xD6),
    Color(0xF2, 0xA9, 0x3B),
    Color(0x2B, 0xB5, 0xB0),
    Color(0xD6, 0x4F, 0x8C),
    Color(0x8C, 0x7A, 0x4B),
  )

  val bucketCount: Int get() = bucketColors.size

  /**
   * The smallest bucket no current user has. When every bucket is taken, users share them: the bucket then
   * follows from the user name.
   */
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    // For example, occupied buckets [0, 1, 3] give 2. With all eight taken, the name's hash picks
    // the bucket.
    val free = (0 until bucketCount).firstOrNull { it !in occupiedBuckets }
    // floorMod keeps a negative hashCode inside 0 until bucketCount, so the same name always gets
    // the same bucket.
    return free ?: Math.floorMod(userName.hashCode(), bucketCount)
  }

  /**
   * Any int maps into range. With 8 colours, 9 gives colour 1 and -1 gives colour 7.
   */
  fun getColor(bucket: Int): Color = bucketColors[Math.floorMod(bucket, bucketCount)]
}
