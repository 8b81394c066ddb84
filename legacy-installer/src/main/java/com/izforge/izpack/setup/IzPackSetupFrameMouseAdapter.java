/*
 * Mouse listener bound to its setup frame; MouseAdapter's empty inherited handlers ignore every
 * mouse event.
 */
package com.izforge.izpack.setup;

import java.awt.event.MouseAdapter;

class IzPackSetupFrameMouseAdapter extends MouseAdapter
{
  private final IzPackSetupFrame frame;

  IzPackSetupFrameMouseAdapter(IzPackSetupFrame aFrame)
  {
    frame = aFrame;
  }
}
