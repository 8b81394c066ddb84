/*
 * Reuses the stock target panel automation with no changes of its own.
 */
package panels;

import com.izforge.izpack.panels.target.TargetPanelAutomation;

public class SymmetricTargetPanelAutomation extends TargetPanelAutomation
{
}
