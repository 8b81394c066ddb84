package com.izforge.izpack.setup;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing the application properties on the welcome pane
 */
class WelcomeTableModel extends AbstractTableModel
{
   String[][] values;
   private final IzPackSetupFrame.WelcomePane welcomePane;

   /**
   * Constructs the welcome table model
   */
  WelcomeTableModel(IzPackSetupFrame.WelcomePane aWelcomePane)
  {
    welcomePane = aWelcomePane;
      // Stored column-major: values[0] holds the five labels and values[1] the matching header
      // values.
      values = new String[][] {
      { welcomePane.frame.langPack.getProperty("welcome.version"),
        welcomePane.frame.langPack.getProperty("welcome.author"),
        welcomePane.frame.langPack.getProperty("welcome.copy"),
        welcomePane.frame.langPack.getProperty("welcome.mail"),
        welcomePane.frame.langPack.getProperty("welcome.url")},
      { welcomePane.frame.setupHeader.getAppVersion(), welcomePane.frame.setupHeader.getAppAuthor(),
        welcomePane.frame.setupHeader.getAppCopyright(), welcomePane.frame.setupHeader.getAppEmail(),
        welcomePane.frame.setupHeader.getAppURL()} };
   }
   /**
    * Get column count
    * @return 2
    */
   public int getColumnCount() 
   { 
      // Must equal values.length, the number of inner arrays.
      return 2; 
   }

   /**
    * Get row count
    * @return 5
    */
   public int getRowCount()
   { 
      // Must equal each inner array's length; a sixth entry stays hidden unless this grows.
      return 5; 
   }

   /**
    * Get cell value
    * @param rowIndex row number
    * @param columnIndex column number
    * @return corresponding string
    */
   public Object getValueAt(int rowIndex, int columnIndex)
   { 
      // Indices are swapped because values is column-major; row 4, column 1 reads values[1][4],
      // the URL.
      return values[columnIndex][rowIndex]; 
   }

   /**
    * Get title of the column
    * @param column column
    * @return name of the column
    */
   public String getColumnName(int column)
   {
     // Every column other than 0 gets the value heading.
     return column == 0 ? welcomePane.frame.langPack.getProperty("welcome.props") : welcomePane.frame.langPack.getProperty("welcome.value");
   }
}
