/*
 * Reuses the stock finish panel automation with no behavior of its own.
 */
package panels;

import com.izforge.izpack.panels.finish.FinishPanelAutomation;

public class SymmetricFinishPanelAutomation extends FinishPanelAutomation
{
}
