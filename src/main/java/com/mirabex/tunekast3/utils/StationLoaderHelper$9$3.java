package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.MultistationMaster;

/**
 * Runnable that hands the loaded multistation to the result callback held by the enclosing task.
 */
class StationLoaderHelper$9$3
  implements Runnable
{
  final StationLoaderHelper$9 outer;
  final MultistationMaster multistation;

  StationLoaderHelper$9$3(StationLoaderHelper$9 outer, MultistationMaster multistation)
  {
    this.outer = outer;
    this.multistation = multistation;
  }

  public void run()
  {
    // Delivers the same multistation instance this runnable was built with.
    this.outer.val$result.onReady(this.multistation);
  }
}
