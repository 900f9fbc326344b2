package com.ralrolor.whereiamsend_app.gpsservice;

/**
 * Constants
 *
 * Where I am source code.
 * SUM of all magic and general constants used in this app.
 *
 */
public interface Constants {

  /**
   * minimum update time in Millisecond to get new position from provider.
   * is only a request value to the provider, may be ignored by provider
   * used for gps and network provider
   */
  long MINIMUM_TIME_BETWEEN_UPDATE = 10000;

  /** minimum update distance to get new position from provider
   * is only a request value to the provider, may be ignored by provider
   * used for gps and network provider
   * gps: less then 0 will cause unpredictable results
   * 0  will cause the provider update only on time.
   */
  long MINIMUM_DISTANCE_BETWEEN_UPDATE = 40;

  /** value to compare two position data - unit is floating degree in the range of
   * +-180°. it can be set to zero (0) to completely deactivate this function.
   */
  double WAYPOINTDIFF = 0.0004;


  /**
   * Wait time when getting a position; like MINIMUM_TIME_BETWEEN_UPDATE it is 10000, but the two
   * are separate constants, so changing one leaves the other unchanged.
   */
  int SLEEP_TIME_FOR_GET_POSITION = 10000;

}
