/*
 * Key listener holding its setup frame; inherited empty KeyAdapter handlers ignore keys.
 */
package com.izforge.izpack.setup;

import java.awt.event.KeyAdapter;

class IzPackSetupFrameKeyAdapter extends KeyAdapter
{
  private final IzPackSetupFrame frame;

  IzPackSetupFrameKeyAdapter(IzPackSetupFrame aFrame)
  {
    frame = aFrame;
  }
}
