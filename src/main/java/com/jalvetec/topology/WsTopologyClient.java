package com.jalvetec.topology;

import com.jalvetec.util.ID;

/**
 * Holds only the shared application identifier constant below.
 */
public interface WsTopologyClient {
  /**
   * Anyone who is going to use Topology Manager and its classes should have an APP_ID
   */
  public ID APP_ID = new ID(new Integer(233123423));
}
