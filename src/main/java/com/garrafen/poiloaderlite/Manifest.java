package com.garrafen.poiloaderlite;

//! Manifest for POI Loader Lite
public final class Manifest {
  /**
   * Holds the custom permission name used by the Maps API as a constant.
   */
  public static final class permission {
    /**  Permission used by Google Maps Android API v2*/
    public static final String MAPS_RECEIVE = "com.garrafen.poiloaderlite.permission.MAPS_RECEIVE";
  }
}
