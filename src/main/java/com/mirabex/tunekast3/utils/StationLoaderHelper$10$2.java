package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * Runnable that applies the multistation's last played station to the enclosing loader helper.
 */
class StationLoaderHelper$10$2
  implements Runnable
{
  final StationLoaderHelper$10 outer;
  final MultistationMaster multistation;

  StationLoaderHelper$10$2(StationLoaderHelper$10 outer, MultistationMaster multistation)
  {
    this.outer = outer;
    this.multistation = multistation;
  }

  public void run()
  {
    // The station is looked up by the multistation's own last played id, so the lookup and the id
    // always come from the same master.
    this.outer.this$0.useSelectedMultiStation(this.multistation.getStationByStationId(this.multistation.getLastPlayedStationId()));
  }
}
