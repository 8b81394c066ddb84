package com.izforge.izpack.setup;

/**
 * IzPackSetup : Entry point that opens the setup frame.
 */
public class IzPackSetup
{

  public IzPackSetup()
  {
  }
  /**
   * The main...
   *
   * @param args The arguments.
   */
  public static void main(String[] args)
  {
    // The frame is constructed and no reference to it is kept here.
    new IzPackSetupFrame();
  }

}
