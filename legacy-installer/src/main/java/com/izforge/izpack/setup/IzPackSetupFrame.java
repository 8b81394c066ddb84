package com.izforge.izpack.setup;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * IzPackSetupFrame : the setup program's window, showing the welcome pane with the
 * application's properties.
 */
public class IzPackSetupFrame extends JFrame
{
  /** The language pack (langpack.properties). */
  final Properties langPack;

  /** The application header (setupheader.properties). */
  final SetupHeader setupHeader;

  /**
   * Reads the language pack and header shipped beside this class, builds the window and shows it.
   */
  public IzPackSetupFrame()
  {
    langPack = load("langpack.properties");
    setupHeader = new SetupHeader(load("setupheader.properties"));
    setTitle(langPack.getProperty("frame.title"));
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    addKeyListener(new IzPackSetupFrameKeyAdapter(this));
    addMouseListener(new IzPackSetupFrameMouseAdapter(this));
    addMouseMotionListener(new IzPackSetupFrameMouseMotionAdapter(this));
    getContentPane().add(new WelcomePane(this), BorderLayout.CENTER);
    setSize(480, 260);
    setLocationRelativeTo(null);
    setVisible(true);
  }

  private static Properties load(String name)
  {
    Properties props = new Properties();
    try (InputStream in = IzPackSetupFrame.class.getResourceAsStream(name))
    {
      props.load(in);
    }
    catch (IOException | NullPointerException e)
    {
      throw new IllegalStateException("Cannot read " + name, e);
    }
    return props;
  }

  /**
   * The welcome pane: a greeting and the table of the application's properties.
   */
  static class WelcomePane extends JPanel
  {
    final IzPackSetupFrame frame;

    WelcomePane(IzPackSetupFrame aFrame)
    {
      super(new BorderLayout(0, 10));
      frame = aFrame;
      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      add(new JLabel(frame.langPack.getProperty("welcome.text"), SwingConstants.CENTER), BorderLayout.NORTH);
      add(new JScrollPane(new JTable(new WelcomeTableModel(this))), BorderLayout.CENTER);
    }
  }

  /**
   * The application header: version, author, copyright, e-mail and URL.
   */
  static class SetupHeader
  {
    private final Properties header;

    SetupHeader(Properties aHeader)
    {
      header = aHeader;
    }

    String getAppVersion()
    {
      return header.getProperty("app.version");
    }

    String getAppAuthor()
    {
      return header.getProperty("app.author");
    }

    String getAppCopyright()
    {
      return header.getProperty("app.copyright");
    }

    String getAppEmail()
    {
      return header.getProperty("app.email");
    }

    String getAppURL()
    {
      return header.getProperty("app.url");
    }
  }
}
