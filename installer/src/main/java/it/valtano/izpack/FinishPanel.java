package it.valtano.izpack;

import com.izforge.izpack.api.GuiId;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;

import java.awt.Font;
import java.awt.LayoutManager2;

import javax.swing.JLabel;

/**
 *  Panel for FINISH page
 */
public class FinishPanel extends IzPanel {

    private static final long serialVersionUID = 3257848774955905587L;

    /**
     * The constructor.
     *
     * @param panel     The panel meta data.
     * @param parent    The parent window.
     * @param resources The resources.
     * @param log       The log.
     */
    public FinishPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, Resources resources,
                    Log log)
    {
        this(panel, parent, idata, new IzPanelLayout(log), resources);
    }

    /**
     * The Loader constructor.
     *
     * @param panel     The panel meta data.
     * @param parent    The parent window.
     * @param layout    The layout.
     * @param resources The resources.
     */
    public FinishPanel(Panel panel, InstallerFrame parent, GUIInstallData idata, LayoutManager2 layout,
                    Resources resources)
    {
        super(panel, parent, idata, layout, resources);

        // We prepare message texts
        String message = "L'installazione di Nexora \u00e8 completata" ;
        JLabel headline = LabelFactory.create(message, parent.getIcons().get("check"), LEADING);
        Font headlineFont = headline.getFont();
        headline.setFont(new Font(headlineFont.getName(), headlineFont.getStyle(), 14));
        headline.setName(GuiId.FINISH_PANEL_LABEL.id);
        add(headline, NEXT_LINE);
        add(IzPanelLayout.createParagraphGap());

        message = "All'avvio del programma utilizza i seguenti codici di accesso:" ;
        headline = LabelFactory.create(message, parent.getIcons().get("information"), LEADING);
        headline.setFont(new Font(headlineFont.getName(), headlineFont.getStyle(), 14));
        add(headline, NEXT_LINE);

        message = "Nome utente: utente" ;
        headline = LabelFactory.create(message, parent.getIcons().get("empty"), LEADING);
        headline.setFont(new Font(headlineFont.getName(), Font.BOLD, 16));
        add(headline, NEXT_LINE);

        message = "Password: utente" ;
        headline = LabelFactory.create(message, parent.getIcons().get("empty"), LEADING);
        headline.setFont(new Font(headlineFont.getName(), Font.BOLD, 16));
        add(headline, NEXT_LINE);

        // At the end we layout rows.
        getLayoutHelper().completeLayout();
    }

    @Override
    public boolean isValidated() {
        return true;
    }

}
