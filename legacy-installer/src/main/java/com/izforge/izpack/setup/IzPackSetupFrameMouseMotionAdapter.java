/*
 * Motion listener storing its setup frame; drags and moves reach only MouseMotionAdapter's empty
 * handlers.
 */
package com.izforge.izpack.setup;

import java.awt.event.MouseMotionAdapter;

class IzPackSetupFrameMouseMotionAdapter extends MouseMotionAdapter
{
private final IzPackSetupFrame frame;

  IzPackSetupFrameMouseMotionAdapter(IzPackSetupFrame aFrame)
  {
    frame = aFrame;
  }
}
