package com.estimote.sdk.cloud.model;

/**
 * When the device broadcasts, depending on its motion.
 */
public enum ConditionalBroadcasting {
  /**
   * Value type of the CONDITIONAL_BROADCASTING setting and of the record's conditionalBroadcasting
   * field.
   */
  OFF,
  MOTION_ONLY,
  FLIP_TO_STOP
}
