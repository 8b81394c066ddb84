/*
 * Offers a set of preset radio buttons and, when the installer validates the panel, rebuilds the
 * shared selected-pack list from the available packs to match the chosen preset. The constructor
 * fills four pack-name lists and then builds the Swing layout. In isValidated, idata.selectedPacks
 * is cleared and refilled: required packs are always kept, and an optional pack is kept only if
 * its name appears, ignoring case, in the chosen preset's list. Minimum keeps only required packs,
 * All copies every pack, and validation always succeeds.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class MetaPackageSelectionPanel
    extends IzPanel
{
    /**
     * Each preset holds pack names as strings and is filled once by initLists; isValidated
     * compares these names with Pack.name through contains.
     */
    private LinkedList manager = new LinkedList();
    private LinkedList consultant = new LinkedList();
    private LinkedList externalsales = new LinkedList();
    private LinkedList hacker = new LinkedList();
    
    /**
     * Order matters: manager must be filled before consultant copies it with addAll, and
     * externalsales before hacker, otherwise the derived presets would lack the shared names. The
     * resulting sizes are manager 7, consultant 9, externalsales 6 and hacker 12.
     */
    private void initLists() {
        manager.add("base_help");
        manager.add("pdfview");
        manager.add("Scheduler");
        manager.add("Calculator");
        manager.add("VNC-client");
        manager.add("web-browser");
        manager.add("WAPbrowser");
        
        consultant.addAll(manager);
        consultant.add("photo");
        consultant.add("RA");
        
        externalsales.add("base_help");
        externalsales.add("pdfview");
        externalsales.add("Scheduler");
        externalsales.add("Calculator");
        // Its capitalisation differs from the manager entry, but contains uses equalsIgnoreCase,
        // so a pack named "VNC-client" or "VNC-CLIENT" matches either list.
        externalsales.add("VNC-Client");
        externalsales.add("web-browser");
        
        hacker.addAll(externalsales);
        hacker.add("Twiddler-Help-Sheet");
        hacker.add("IRCClient");
        hacker.add("Map");
        hacker.add("RA");
        hacker.add("photo");
        hacker.add("WLAN-Monitor");
    }
    
    // case-insensitive lookup of a pack name in a preset list
    private boolean contains(LinkedList list, String name) {
        System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: contains(name="+name+") list.length="+list.size());
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            // Entries are compared through toString, so any element type works. A null name never
            // matches, because equalsIgnoreCase returns false for null.
            if ((iter.next()).toString().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read by isValidated. It is assigned only after initLists and jbInit return, so if either
     * throws, the caught exception leaves this field null.
     */
    private InstallData idata;
    public MetaPackageSelectionPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
        // Setup exceptions are printed rather than rethrown, so the panel is still constructed
        // even if its layout is incomplete.
        try {
            initLists();
            jbInit();
            this.idata = idata;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
    
    /**
     * Returns true in every case, so the user can always move past this panel. If an exception
     * occurs after the clear, it is printed and selectedPacks keeps only the packs added so far.
     */
    public boolean isValidated() { 
        try {
            System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: isValidated()");
            // Example: given available packs base_help (required), photo and Map, Minimum selects
            // base_help; manager selects base_help; consultant selects base_help and photo; hacker
            // selects all three.
            if (jRadioButton_minimum.isSelected()) { 
                idata.selectedPacks.clear();
                Iterator iter = idata.availablePacks.iterator();
                while (iter.hasNext()) {
                    Pack p = (Pack)iter.next();
                    // In every preset branch, a required pack is added before the list is checked,
                    // so presets never drop required packs.
                    if (p.required) {
                        idata.selectedPacks.add(p);
                    }
                }
            } else if (jRadioButton_hacker.isSelected()) {
                System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: hacker");
                idata.selectedPacks.clear();
                Iterator iter = idata.availablePacks.iterator();
                while (iter.hasNext()) {
                    Pack p = (Pack)iter.next();
                    if (p.required) {
                        idata.selectedPacks.add(p);
                    } else { 
                        if (contains(hacker,p.name)) {
                            idata.selectedPacks.add(p);
                        }
                    }
                }
            } else if (jRadioButton_manager.isSelected()) {
                System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: MANAGER");
                idata.selectedPacks.clear();
                Iterator iter = idata.availablePacks.iterator();
                while (iter.hasNext()) {
                    Pack p = (Pack)iter.next();
                    if (p.required) {
                        idata.selectedPacks.add(p);
                    } else { 
                        if (contains(manager,p.name)) {
                            idata.selectedPacks.add(p);
                        }
                    }
                }
            } else if (jRadioButton_consultant.isSelected()) {
                System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: CONSULTANT");
                idata.selectedPacks.clear();
                Iterator iter = idata.availablePacks.iterator();
                while (iter.hasNext()) {
                    Pack p = (Pack)iter.next();
                    if (p.required) {
                        idata.selectedPacks.add(p);
                    } else { 
                        if (contains(consultant,p.name)) {
                            idata.selectedPacks.add(p);
                        }
                    }
                }
            } else if (jRadioButton_sales.isSelected()) {
                System.err.println("DEBUG["+MetaPackageSelectionPanel.class.getSimpleName()+"]: SALES");
                idata.selectedPacks.clear();
                Iterator iter = idata.availablePacks.iterator();
                while (iter.hasNext()) {
                    Pack p = (Pack)iter.next();
                    if (p.required) {
                        idata.selectedPacks.add(p);
                    } else { 
                        if (contains(externalsales,p.name)) {
                            idata.selectedPacks.add(p);
                        }
                    }
                }
                
            } else {
                idata.selectedPacks.clear();
                idata.selectedPacks.addAll(idata.availablePacks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    };
    
    public void panelActivate() { };

    /**
     * Grouping keeps at most one of the six radio buttons selected, so only one branch of
     * isValidated applies.
     */
    ButtonGroup buttonGroup1 = new ButtonGroup();
    Box box1;
    JLabel jLabel1 = new JLabel();
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel jLabel2 = new JLabel();
    JRadioButton jRadioButtonAll = new JRadioButton();
    JRadioButton jRadioButton_minimum = new JRadioButton();
    JRadioButton jRadioButton_hacker = new JRadioButton();
    JRadioButton jRadioButton_manager = new JRadioButton();
    JRadioButton jRadioButton_consultant = new JRadioButton();
    JRadioButton jRadioButton_sales = new JRadioButton();

    /**
     * Builds a vertical box in the centre holding the hint label and the buttons in the order
     * minimum, All, hacker, manager, consultant, sales, with the title label at the top. The last
     * three buttons are added after box1 is placed, but they still appear because they go into the
     * same box object.
     */
    private void jbInit()
        throws Exception
    {
        box1 = Box.createVerticalBox();
        this.setLayout(borderLayout1);
        jRadioButtonAll.setText("All");
        jRadioButton_minimum.setText("Minimum");
        jRadioButton_hacker.setText("hacker");
        jRadioButton_manager.setText("manager");
        jRadioButton_consultant.setText("consultant");
        jRadioButton_sales.setText("external sales-force");
        buttonGroup1.add(jRadioButton_minimum);
        buttonGroup1.add(jRadioButtonAll);
        buttonGroup1.add(jRadioButton_hacker);
        buttonGroup1.add(jRadioButton_manager);
        buttonGroup1.add(jRadioButton_consultant);
        buttonGroup1.add(jRadioButton_sales);
        // Preselecting All means that accepting the panel unchanged selects every available pack.
        buttonGroup1.setSelected(jRadioButtonAll.getModel(),true);
        
        jLabel1.setFont(new Font("Dialog", Font.BOLD, 18));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel1.setText("presets");
        jLabel2.setFont(new Font("Dialog", Font.PLAIN, 12));
        jLabel2.setText("(you may select/deselect individual packages later)");
        box1.add(jLabel2, null);
        box1.add(jRadioButton_minimum, null);
        box1.add(jRadioButtonAll, null);
        box1.add(jRadioButton_hacker, null);
        this.add(box1, BorderLayout.CENTER);
        this.add(jLabel1, BorderLayout.NORTH);
        box1.add(jRadioButton_manager, null);
        box1.add(jRadioButton_consultant, null);
        box1.add(jRadioButton_sales, null);
    }
}
