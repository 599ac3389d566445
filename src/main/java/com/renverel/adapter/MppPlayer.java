package com.renverel.adapter;

/**
 * MppPlayer is implemented by the player in order to give information
 * to MIDlets running in the player.  Each key returns information that
 * applications can use to adjust themselves depending on the characteristics
 * of the player or location where the MIDlet is executing.
 */
public interface MppPlayer{
  
  /**
   * Gets information about a given property.
   *
   * @param key the name of the property desired
   * @return the property value 
   */
	String getPlayerProperty(String key);

}
