/*
 * When the panel becomes active, it writes the notification server's properties file from the
 * installer's pack selections and variables, then shows whether the file was saved. The
 * constructor builds a two-row grid: a caption label above a read-only text area inside a scroll
 * pane. panelActivate first turns the selected pack names into feature flags. It then writes the
 * file top to bottom, using those flags to choose which sections and broker class names appear and
 * filling hosts, accounts and passwords from installer variables. The outcome, success or an
 * IOException, replaces the text area's content.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class ConfigurationPanel extends IzPanel
{
  /**
   * Set once in the constructor and read only by the pack loop in panelActivate; the rest of
   * panelActivate reads idata.
   */
  InstallData	installdata;
  private GridBagLayout layout;
  private GridBagConstraints gbConstraints;
  private JLabel	infoLabel;
  /**
   * Success message: it is both the text area's initial content and the text put back after a
   * successful write, so the area shows the same words before and after the file is written.
   */
  private String	info;
  /**
   * Status display; panelActivate replaces its whole text rather than appending, so only the
   * latest outcome is visible.
   */
  private JTextArea textArea;
  
  public ConfigurationPanel(InstallerFrame parent, InstallData idata)
  {
    super(parent, idata);

    installdata = idata;
    
    layout = new GridBagLayout();
    gbConstraints = new GridBagConstraints();
    setLayout(layout);
    info = "Your configuration saved";
    
    // The caption is looked up in the language pack under this key and drawn with the edit icon,
    // the text trailing the icon.
    infoLabel = new JLabel(parent.langpack.getString("Writing Configuration"),
    	parent.icons.getImageIcon("edit"), SwingConstants.TRAILING);
    parent.buildConstraints(gbConstraints, 0, 0, 1, 1, 1.0, 0.1);
    gbConstraints.insets = new Insets(5, 5, 5, 5);
    gbConstraints.fill = GridBagConstraints.NONE;
    gbConstraints.anchor = GridBagConstraints.SOUTHWEST;
    // GridBagLayout copies the constraints when they are registered, so the same gbConstraints
    // object can be rebuilt for the scroll pane without moving the label. A later add() without a
    // constraints argument leaves this registration in place.
    layout.addLayoutComponent(infoLabel, gbConstraints);
    add(infoLabel);
    textArea = new JTextArea( info );
    // Keeps the caret at the start so the scroll pane opens at the top of the text rather than its
    // end.
    textArea.setCaretPosition( 0 );
    textArea.setEditable( false );
    JScrollPane scrollPane = new JScrollPane( textArea );
    parent.buildConstraints(gbConstraints, 0, 1, 1, 1, 1.0, 0.9);
    // Fill and anchor are set again so the scroll pane does not keep whatever the shared object
    // held, such as the label's NONE and SOUTHWEST; BOTH lets it stretch across its whole cell.
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.CENTER;
    layout.addLayoutComponent(scrollPane, gbConstraints);
    add(scrollPane);

  }

  /**
   * Each call rewrites the whole file from scratch with the current variable values, so returning
   * to this panel after changing earlier answers produces a fresh file. The writing is done on the
   * calling thread before the status text is updated.
   */
  public void panelActivate()
  {
    super.panelActivate();

    // Write the notification configuration from the installer's answers
    try {
      // which optional packs did they install?
      boolean exchange = false;
      boolean aim = false;
      boolean msn = false;
      boolean yahoo = false;
      boolean jabber = false;
      boolean sametime = false;
      boolean dialogic = false;
      boolean sip = false;
      boolean snmp = false;
      boolean syslog = false;
      boolean ldap = false;
      boolean clustering = false;

      // Every flag stays false unless some selected pack's name matches its literal exactly, case
      // included. Each pack is tested against every name, so an unrecognised pack is ignored and a
      // pack listed twice just sets its flag again. Example: packs "LDAP Support" and "Clustering"
      // give ldap and clustering true and all other flags false.
      for (int i=0; i<installdata.selectedPacks.size(); i++)
      {
	Pack pack = installdata.selectedPacks.get(i);
	if (pack.name.equals("LDAP Support"))
	{
	  ldap = true;
	}
	if (pack.name.equals("Exchange Web Calendaring"))
	{
	  exchange = true;
	}
	if (pack.name.equals("AOL IM Support"))
	{
	  aim = true;
	}
	if (pack.name.equals("MSN Messenger Support"))
	{
	  msn = true;
	}
	if (pack.name.equals("Yahoo Messenger Support"))
	{
	  yahoo = true;
	}
	if (pack.name.equals("SameTime IM Support"))
	{
	  sametime = true;
	}
	if (pack.name.equals("Jabber IM Support"))
	{
	  jabber = true;
	}
	if (pack.name.equals("Dialogic Support"))
	{
	  dialogic = true;
	}
	if (pack.name.equals("SIP Phone Support"))
	{
	  sip = true;
	}
	if (pack.name.equals("SNMP Support"))
	{
	  snmp = true;
	}
	if (pack.name.equals("Syslog Support"))
	{
	  syslog = true;
	}
	if (pack.name.equals("Clustering"))
	{
	  clustering = true;
	}
      }
      
      // write out the reliable.properties file
      File notificationConfDir = new File(idata.getInstallPath() + 
	  File.separator + 
	  "jakarta-tomcat-5.0.28" + 
	  File.separator + 
	  "webapps" + 
	  File.separator + 
	  "notification" + 
	  File.separator + 
	  "conf");
      // mkdir creates only the final conf directory and its boolean result is ignored. If the
      // directory already exists, nothing changes. If any parent in the chain is missing, nothing
      // is created and the FileWriter below throws, which lands in the IOException handler.
      notificationConfDir.mkdir();
      File reliableProps = new File(notificationConfDir	+ File.separator + "reliable.properties");
      // FileWriter truncates an existing file. PrintWriter methods do not throw IOException, so
      // the catch below only sees failures from opening the file here.
      PrintWriter pw = new PrintWriter(new FileWriter(reliableProps));
      // The value is the install path followed by the fixed container directory name used in the
      // path built above.
      pw.println("tomcat.location=" + idata.getInstallPath() + "/jakarta-tomcat-5.0.28");
      pw.println("");
      pw.println("development.mode=false");
      pw.println("log.level=info");
      pw.println("");
      pw.println("# This is the outgoing SMTP server");
      // Every getVariable result in this method is concatenated as is; if one returns null, Java
      // string concatenation writes the text null as the property value.
      pw.println("smtp.server=" + idata.getVariable("smtp.server"));
      pw.println("");
      pw.println("smtp.plugin=net.reliableresponse.notification.smtp.ReliableMailHandler,net.reliableresponse.notification.smtp.ResponseMailHandler");
      pw.println("smtp.server.hostname=" + idata.getVariable("smtp.server.hostname"));
      // The listening port is a fixed value, unlike smtp.server.hostname just above, which comes
      // from an installer variable.
      pw.println("smtp.port=2525");
      pw.println("");
      pw.println("# With WCTP, you can specify a reply-to.  Arch will send");
      pw.println("# a confirmation email or page to there.  Leave blank to");
      pw.println("# use te notification's sender address");
      pw.println("wctp.replyto=");
      pw.println("");
      pw.println("# Message templates");
      pw.println("# These are the templates for sending messages to groups.");
      pw.println("# Use these strings for substituting built-in variables");
      pw.println("#  %m - message");
      pw.println("#  %s - subject");
      pw.println("#  %f - from");
      pw.println("#  %i - individual it was sent to ");
      pw.println("#  %g - group it was sent to");
      pw.println("#  %e - escalation number");
      pw.println("#  %ec - response confirmation mailto:");
      pw.println("#  %ep - response pass mailto:");
      pw.println("#  %uc - response confirmation URL");
      pw.println("#  %up - response confirmation URL");
      pw.println("templates.escalation=%m\n\nEscalation %e\nPlease respond by emailing %ec or using the web at %uc");
      pw.println("templates.broadcast=%m");
      pw.println("");
      pw.println("# If you want to support jabber, you need a jabber account which ");
      pw.println("# notification can use.  Make that account and fill in the details");
      pw.println("# below");
      // Each feature flag is written as true or false from the pack loop. The server, account and
      // password lines beneath each flag are written whether or not that pack was chosen.
      pw.println("jabber=" + (jabber ? "true" : "false"));
      pw.println("jabber.server=" + idata.getVariable("jabber.server"));
      pw.println("jabber.account=" + idata.getVariable("jabber.account"));
      pw.println("jabber.password=" + idata.getVariable("jabber.password"));
      pw.println("");
      pw.println("");
      pw.println("# if you want to support AIM, you need an AIM account which");
      pw.println("# notification can use.  Make that account and fill in the details");
      pw.println("# below");
      pw.println("aim=" + (aim ? "true" : "false"));
      pw.println("aim.account=" + idata.getVariable("aim.account"));
      pw.println("aim.password=" + idata.getVariable("aim.password"));
      pw.println("");
      pw.println("");
      pw.println("# if you want to support MSN Messenger, you need an MSN account which");
      pw.println("# notification can use.  Make that account and fill in the details");
      pw.println("# below");
      pw.println("msn=" + (msn ? "true" : "false"));
      pw.println("msn.account=" + idata.getVariable("msn.account"));
      pw.println("msn.password=" + idata.getVariable("msn.password"));
      pw.println("");
      pw.println("");
      pw.println("# if you want to support Yahoo Messenger, you need a Yahoo account which");
      pw.println("# notification can use.  Make that account and fill in the details");
      pw.println("# below");
      pw.println("yahoo=" + (yahoo ? "true" : "false"));
      pw.println("yahoo.account=" + idata.getVariable("yahoo.account"));
      pw.println("yahoo.password=" + idata.getVariable("yahoo.password"));
      pw.println("");
      pw.println("");
      pw.println("# if you want to support SameTime IM, you need a SameTime account which");
      pw.println("# notification can use.  Make that account and fill in the details");
      pw.println("# below");
      pw.println("sametime=" + (sametime ? "true" : "false"));
      pw.println("sametime.server=" + idata.getVariable("sametime.server"));
      pw.println("sametime.account=" + idata.getVariable("sametime.account"));
      pw.println("sametime.password=" + idata.getVariable("sametime.password"));
      pw.println("");
      pw.println("");
      pw.println("# Dialogic Support");
      pw.println("dialogic=" + (dialogic ? "true" : "false"));
      // The incoming flag is true only when the variable equals on, in any letter case; null or
      // any other value writes false. The null test has to come first because equalsIgnoreCase is
      // called on the value itself.
      String dialogicVal = idata.getVariable("dialogic.incoming");
      if (dialogicVal != null && dialogicVal.equalsIgnoreCase("on"))
      {
	pw.println("dialogic.incoming=true");
      }
      else
      {
	pw.println("dialogic.incoming=false");
      }
      pw.println("dialogic.incoming.boardname=" + idata.getVariable("dialogic.incoming.boardname"));
      pw.println("");
      pw.println("# SIP Support");
      pw.println("sip=" + (sip ? "true" : "false"));
      pw.println("sip.gateway.host=" + idata.getVariable("sip.gateway.host"));
      pw.println("sip.gateway.port=" + idata.getVariable("sip.gateway.port"));
      pw.println("");
      dialogicVal = idata.getVariable("dialogic.outgoing");
      // The outgoing flag is forced on whenever the SIP pack was selected, whatever the outgoing
      // variable says. Example: sip true with the variable null writes true; sip false with the
      // variable "ON" also writes true; sip false with the variable null writes false.
      if (sip || (dialogicVal != null && dialogicVal.equalsIgnoreCase("on")))
      {
	pw.println("dialogic.outgoing=true");
      }
      else
      {
	pw.println("dialogic.outgoing=false");
      }
      pw.println("dialogic.outgoing.boardname=" + idata.getVariable("dialogic.outgoing.boardname"));
      
      pw.println("");
      pw.println("# Send to these devices by default, ie when a user selects");
      pw.println("# a whole person and not his/her devices");
      // print, not println: the chosen device class names are appended to this same line as a
      // comma-separated list. The println after the last check ends the line.
      pw.print("sendto.bydefault=");
      // Records whether a name has been written yet, so a comma goes before every name except the
      // first. Example: email off, pager on, cell on gives the pager class with no comma, then
      // ",", then the cell class. With none on, the key is written with an empty value.
      boolean anyDefault = false;
      // These checks use equals, so only the lowercase on counts, unlike the incoming-board test
      // above. getVariable is called twice per check, once for the null test and once for the
      // comparison.
      if (idata.getVariable("sendto.bydefault.email") != null &&
	  idata.getVariable("sendto.bydefault.email").equals("on"))
      {
	pw.print("net.reliableresponse.notification.device.EmailDevice");
	anyDefault = true;
      }
      if (idata.getVariable("sendto.bydefault.pager") != null &&
	  idata.getVariable("sendto.bydefault.pager").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.TwoWayPagerDevice");
      }
      if (idata.getVariable("sendto.bydefault.cell") != null &&
	  idata.getVariable("sendto.bydefault.cell").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.CellPhoneEmailDevice");
      }
      if (idata.getVariable("sendto.bydefault.aim") != null &&
	  idata.getVariable("sendto.bydefault.aim").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.AIMDevice");
      }
      if (idata.getVariable("sendto.bydefault.msn") != null &&
	  idata.getVariable("sendto.bydefault.msn").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.MSNMessengerDevice");
      }
      if (idata.getVariable("sendto.bydefault.yahoo") != null &&
	  idata.getVariable("sendto.bydefault.yahoo").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.YahooMessengerDevice");
      }
      if (idata.getVariable("sendto.bydefault.jabber") != null &&
	  idata.getVariable("sendto.bydefault.jabber").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	anyDefault = true;
	pw.print("net.reliableresponse.notification.device.JabberDevice");
      }
      if (idata.getVariable("sendto.bydefault.telephone") != null &&
	  idata.getVariable("sendto.bydefault.telephone").equals("on"))
      {
	if (anyDefault)
	{
	  pw.print(",");
	}
	// The last candidate does not set anyDefault because nothing is checked after it; a check
	// added below this one would need that assignment to get its comma.
	pw.print("net.reliableresponse.notification.device.TelephoneDevice");
      }
      
      pw.println("");
      pw.println("");
      pw.println("# This is which actual broker set to use.  Change this to");
      pw.println("# postgresql, mysql, mssql or oracle to match your server");
      // The selection is written in its original letter case; the branch tests further down
      // lowercase it before comparing.
      pw.println("broker.impl=" + idata.getVariable("databaseSelection"));
      pw.println("");
      // The same four database variables are written under three key prefixes. No such keys are
      // written for the fourth type that the broker branches below recognise.
      pw.println("database.postgresql.hostname=" + idata.getVariable("database.hostname"));
      pw.println("database.postgresql.database=" + idata.getVariable("database.database"));
      pw.println("database.postgresql.username=" + idata.getVariable("database.username"));
      pw.println("database.postgresql.password=" + idata.getVariable("database.password"));
      pw.println("");
      pw.println("database.oracle.username=" + idata.getVariable("database.username"));
      pw.println("database.oracle.password=" + idata.getVariable("database.password"));
      pw.println("database.oracle.hostname=" + idata.getVariable("database.hostname"));
      pw.println("database.oracle.database=" + idata.getVariable("database.database"));
      pw.println("");
      pw.println("database.mysql.username=" + idata.getVariable("database.username"));
      pw.println("database.mysql.password=" + idata.getVariable("database.password"));
      pw.println("database.mysql.hostname=" + idata.getVariable("database.hostname"));
      pw.println("database.mysql.database=" + idata.getVariable("database.database"));
      pw.println("");
      pw.println("# LDAP Properties");
      pw.println("ldap.import=" + (ldap ? "true" : "false"));
      // ldap.import is always written, but the connection keys, the fixed cron-style import
      // schedule and the user and group filters appear only when the LDAP pack was selected.
      if (ldap)
      {
	pw.println("ldap.import.cron=0 0 0 * * ?");
	pw.println("ldap.host=" + idata.getVariable("ldap.host"));
	pw.println("ldap.username=" + idata.getVariable("ldap.username"));
	pw.println("ldap.password=" + idata.getVariable("ldap.password"));
	pw.println("ldap.base=" + idata.getVariable("ldap.base"));
	pw.println("ldap.searchString=" + idata.getVariable("ldap.searchString"));
	String useSSLStr = idata.getVariable("ldap.useSSL");
	boolean ldapUseSsl = false;
	// Only the exact lowercase on enables SSL; null or any other value leaves it false.
	if (useSSLStr != null && useSSLStr.equals("on"))
	{
	  ldapUseSsl = true;
	}
	pw.println("ldap.useSSL=" + (ldapUseSsl ? "true" : "false"));
	pw.println("ldap.authn.compare=" + idata.getVariable("ldap.authn.compare"));
	pw.println("ldap.usepagecontrols=" + idata.getVariable("ldap.usepagecontrols"));
	pw.println("ldap.userfilter=objectClass=person");
	pw.println("ldap.groupfilter=objectClass=groupofuniquenames");
	pw.println("");
      }
      // These attribute-to-class mappings are written whether or not the LDAP pack was selected.
      pw.println("# These are the LDAP-property-to-setting-class mappings");
      pw.println("# to map an LDAP property, add a parameter names \"ldap.setting.<settingname>\"");
      pw.println("# and add the class which implements LDAPSetting as the value");
      pw.println("ldap.setting.givenName=net.reliableresponse.notification.ldap.FirstNameSetting");
      pw.println("ldap.setting.sn=net.reliableresponse.notification.ldap.LastNameSetting");
      pw.println("ldap.setting.mail=net.reliableresponse.notification.ldap.EmailAddressSetting");
      pw.println("ldap.setting.pager=net.reliableresponse.notification.ldap.PagerSetting");
      pw.println("ldap.setting.department=net.reliableresponse.notification.ldap.DepartmentSetting");
      pw.println("ldap.setting.cn=net.reliableresponse.notification.ldap.EmailPrefixSetting");
      pw.println("");
      pw.println("# Exchange Calendaring");
      pw.println("calendar.exchange=" + (exchange ? "true" : "false"));
      // Without the calendaring pack, only the false flag appears; the four connection keys follow
      // only when the pack is selected.
      if (exchange)
      {
	pw.println("calendar.exchange.hostname=" + idata.getVariable("calendar.exchange.hostname"));
	pw.println("calendar.exchange.username=" + idata.getVariable("calendar.exchange.username"));
	pw.println("calendar.exchange.password=" + idata.getVariable("calendar.exchange.password"));
	pw.println("calendar.exchange.domain=" + idata.getVariable("calendar.exchange.domain"));
      }
      pw.println("# Email settings");
      pw.println("# There are 2 ways of handling email.  ");
      pw.println("# One is to use the SMTP server.  This is preferable, since");
      pw.println("# it allows you to send emails directly to the recipient.  This makes");
      pw.println("# integration with external products (like Oracle 10) easier, and it ");
      pw.println("# means you can expect the recipients to get exactly what you send.");
      pw.println("#");
      pw.println("# The other way is to allow the system a POP email box.  It will then");
      pw.println("# pick up emails addresses to it.  If it finds a user or group name in ");
      pw.println("# the subject or first line, it will send the rest of the contents to");
      pw.println("# that user.  If it finds \"confirm #######\" or \"pass #######\", it will ");
      pw.println("# confirm or pass the notification with the matching number");
      pw.println("");
      pw.println("email.method=" + idata.getVariable("email.method"));
      pw.println("");
      pw.println("# This is the POP method");
      pw.println("email.pop.address=" + idata.getVariable("email.pop.address"));
      pw.println("email.pop.hostname=" + idata.getVariable("email.pop.hostname"));
      pw.println("email.pop.username=" + idata.getVariable("email.pop.username"));
      pw.println("email.pop.password=" + idata.getVariable("email.pop.password"));
      pw.println("email.pop.checkall=" + idata.getVariable("email.pop.checkall"));
      pw.println("");
      pw.println("");
      pw.println("# This is the list of cell phone makers and their email addresses");
      pw.println("cellphone.email.ATT=mobile.att.net");
      pw.println("cellphone.email.Verizon=vtext.com");
      pw.println("cellphone.email.Sprint=messaging.sprintpcs.com");
      pw.println("cellphone.email.Qwest=messaging.sprintpcs.com");
      pw.println("cellphone.email.Cingular=cingularME.net");
      pw.println("cellphone.email.TMobile=tmail.net");
      pw.println("cellphone.email.NexTel=messaging.nextel.com");
      pw.println("cellphone.email.Cricket=mms.mycricket.com");
      pw.println("cellphone.email.MMode=mmode.com");
      // The flag is always written; the port, the SNMP broker and the GET handler entries follow
      // only when the SNMP pack is selected.
      pw.println("snmp=" + (snmp ? "true" : "false"));
      if (snmp)
      {
	pw.println("snmp.port=" + idata.getVariable("snmp.port"));
	pw.println("broker.snmp=net.reliableresponse.notification.broker.impl.PropertiesSNMPBroker");
	pw.println("# One weird thing about OIDs is that they start with ., so you need to include the extra . after handler");
	pw.println("snmp.get.handler..1.3.6.1.2.1.1.3.0=net.reliableresponse.notification.snmp.SNMPSysUptimeGetHandler");
	pw.println("snmp.get.handler..1.3.6.1.2.1.1.5.0=net.reliableresponse.notification.snmp.SNMPSysNameGetHandler");
	pw.println("snmp.get.handler..1.3.6.1.4.1.23.9.1=net.reliableresponse.notification.snmp.SNMPTotalMemoryGetHandler");
	pw.println("snmp.get.handler..1.3.6.1.4.1.23.9.2=net.reliableresponse.notification.snmp.SNMPFreeMemoryGetHandler");
	pw.println("snmp.get.handler..1.3.6.1.4.1.23.9.3=net.reliableresponse.notification.snmp.SNMPNumUsersGetHandler");
	pw.println("snmp.get.handler..1.3.6.1.4.1.23.9.4=net.reliableresponse.notification.snmp.SNMPPendingNotifsGetHandler");
      }
      // Host and port are written only with the syslog pack. Unlike SNMP, no false flag is written
      // when the pack is absent; the flag only selects the logging broker further down.
      if (syslog)
      {
	pw.println();
	pw.println("# Syslog support");
	pw.println("syslog.hostname=" + idata.getVariable("syslog.hostname"));
	pw.println("syslog.port=" + idata.getVariable("syslog.port"));
      }

      pw.println("# Broker Properties");
      pw.println("");
      // Both cluster keys are written only with the clustering pack; without it, neither key
      // appears at all.
      if (clustering)
      {
	String name = idata.getVariable("cluster.name");
	// A missing cluster name falls back to single.
	if (name == null)
	{
	  name = "single";
	}
	pw.println("cluster.name=" + name);
	pw.print("cluster.server=");
	boolean printedOne = false;
	// Reads cluster.server.1 through cluster.server.5 in order and skips null or empty values;
	// printedOne places commas as anyDefault does for the device list. Example: 1=a, 2 empty, 3=b,
	// 4 and 5 unset gives cluster.server=a,b. With none set, the value is empty.
	for (int i=1; i<=5; i++)
	{
	  String val = idata.getVariable("cluster.server." + i);
	  if (val != null && val.length() > 0)
	  {
	    if (printedOne)
	    {
	      pw.print(",");
	    }
	    pw.print(val);
	    printedOne = true;
	  }
	}
	// Ends the cluster.server line begun with print above.
	pw.println();
      }
      pw.println("# Multiple Authentication Broker Support");
      // Precondition: databaseSelection must be set. toLowerCase on null throws
      // NullPointerException, which the IOException handler does not catch, so the method exits
      // with the file partly written and the status text unchanged.
      String type = 	idata.getVariable("databaseSelection").toLowerCase();
      // Lowercasing lets any letter case match a literal. A value matching none of the first three
      // literals, for example "other" or a misspelling, falls to the final else; the same happens
      // in the broker settings below.
      if (type.equals("postgresql"))
      {
	pw.println("broker.multiple.authn.1=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLAuthenticationBroker");
      }
      else if (type.equals("mysql"))
      {
	pw.println("broker.multiple.authn.1=net.reliableresponse.notification.broker.impl.mysql.MySQLAuthenticationBroker");
      }
      else if (type.equals("mssql"))
      {
	pw.println("broker.multiple.authn.1=net.reliableresponse.notification.broker.impl.mssql.MSSQLAuthenticationBroker");
      }
      else
      {
	pw.println("broker.multiple.authn.1=net.reliableresponse.notification.broker.impl.oracle.OracleAuthenticationBroker");
      }
      // With the LDAP pack, a second authentication broker is listed as number 2 after the
      // database one.
      if (ldap)
      {
	pw.println("broker.multiple.authn.2=net.reliableresponse.notification.broker.impl.LDAPAuthenticationBroker");
      }
      pw.println("");
      pw.println("# Notification Logging");
      // The syslog pack switches notification logging from standard output to syslog; exactly one
      // of the two classes is always written.
      if (syslog)
      {
	pw.println("broker.notificationlogging=net.reliableresponse.notification.broker.impl.SyslogNotificationLoggingBroker");
      }
      else
      {
    	pw.println("broker.notificationlogging=net.reliableresponse.notification.broker.impl.StdOutNotificationLoggingBroker");
      }
      pw.println("");
      pw.println("# Broker Settings");
      // The same lowercased type as the authentication test above, so both sections always take
      // the same branch. The four branches differ only in the database-specific class names; the
      // action, configuration, logging, authn, report and calendar brokers are identical in all of
      // them.
      if (type.equals("postgresql"))
      {
	pw.println("broker.action=net.reliableresponse.notification.broker.impl.PropertiesActionBroker");
	pw.println("broker.configuration=net.reliableresponse.notification.broker.impl.PropertiesConfigurationBroker");
	pw.println("broker.logging=net.reliableresponse.notification.broker.impl.StdOutLoggingBroker");
	pw.println("broker.notification=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLNotificationBroker");
	pw.println("broker.usermgmt=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLUserMgmtBroker");
	pw.println("broker.groupmgmt=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLGroupMgmtBroker");
	pw.println("broker.schedule=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLScheduleBroker");
	pw.println("broker.uuid=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLUUIDBroker");
	pw.println("broker.authz=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLAuthorizationBroker");
	pw.println("broker.authn=net.reliableresponse.notification.broker.impl.MultiRealmAuthenticationBroker");
	pw.println("broker.database=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLDatabaseBroker");
	pw.println("broker.device=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLDeviceBroker");
	pw.println("broker.priority=net.reliableresponse.notification.broker.impl.postgresql.PostgreSQLPriorityBroker");
	pw.println("broker.report=net.reliableresponse.notification.broker.impl.memory.MemoryReportBroker");
	pw.println("broker.calendar=net.reliableresponse.notification.broker.impl.ExchangeCalendarBroker");
      }
      else if (type.equals("mysql"))
      {
	pw.println("broker.action=net.reliableresponse.notification.broker.impl.PropertiesActionBroker");
	pw.println("broker.configuration=net.reliableresponse.notification.broker.impl.PropertiesConfigurationBroker");
	pw.println("broker.logging=net.reliableresponse.notification.broker.impl.StdOutLoggingBroker");
	pw.println("broker.notification=net.reliableresponse.notification.broker.impl.mysql.MySQLNotificationBroker");
	pw.println("broker.usermgmt=net.reliableresponse.notification.broker.impl.mysql.MySQLUserMgmtBroker");
	pw.println("broker.groupmgmt=net.reliableresponse.notification.broker.impl.mysql.MySQLGroupMgmtBroker");
	pw.println("broker.schedule=net.reliableresponse.notification.broker.impl.mysql.MySQLScheduleBroker");
	pw.println("broker.uuid=net.reliableresponse.notification.broker.impl.mysql.MySQLUUIDBroker");
	pw.println("broker.authz=net.reliableresponse.notification.broker.impl.mysql.MySQLAuthorizationBroker");
	pw.println("broker.authn=net.reliableresponse.notification.broker.impl.MultiRealmAuthenticationBroker");
	pw.println("broker.database=net.reliableresponse.notification.broker.impl.mysql.MySQLDatabaseBroker");
	pw.println("broker.device=net.reliableresponse.notification.broker.impl.mysql.MySQLDeviceBroker");
	pw.println("broker.priority=net.reliableresponse.notification.broker.impl.mysql.MySQLPriorityBroker");
	pw.println("broker.report=net.reliableresponse.notification.broker.impl.memory.MemoryReportBroker");
	pw.println("broker.calendar=net.reliableresponse.notification.broker.impl.ExchangeCalendarBroker");
      }
      else if (type.equals("mssql"))
      {
	pw.println("broker.action=net.reliableresponse.notification.broker.impl.PropertiesActionBroker");
	pw.println("broker.configuration=net.reliableresponse.notification.broker.impl.PropertiesConfigurationBroker");
	pw.println("broker.logging=net.reliableresponse.notification.broker.impl.StdOutLoggingBroker");
	pw.println("broker.notification=net.reliableresponse.notification.broker.impl.mssql.MSSQLNotificationBroker");
	pw.println("broker.usermgmt=net.reliableresponse.notification.broker.impl.mssql.MSSQLUserMgmtBroker");
	pw.println("broker.groupmgmt=net.reliableresponse.notification.broker.impl.mssql.MSSQLGroupMgmtBroker");
	pw.println("broker.schedule=net.reliableresponse.notification.broker.impl.mssql.MSSQLScheduleBroker");
	pw.println("broker.uuid=net.reliableresponse.notification.broker.impl.mssql.MSSQLUUIDBroker");
	pw.println("broker.authz=net.reliableresponse.notification.broker.impl.mssql.MSSQLAuthorizationBroker");
	pw.println("broker.authn=net.reliableresponse.notification.broker.impl.MultiRealmAuthenticationBroker");
	pw.println("broker.database=net.reliableresponse.notification.broker.impl.mssql.MSSQLDatabaseBroker");
	pw.println("broker.device=net.reliableresponse.notification.broker.impl.mssql.MSSQLDeviceBroker");
	pw.println("broker.priority=net.reliableresponse.notification.broker.impl.mssql.MSSQLPriorityBroker");
	pw.println("broker.report=net.reliableresponse.notification.broker.impl.memory.MemoryReportBroker");
	pw.println("broker.calendar=net.reliableresponse.notification.broker.impl.ExchangeCalendarBroker");
      }
      else
      {
	pw.println("broker.action=net.reliableresponse.notification.broker.impl.PropertiesActionBroker");
	pw.println("broker.configuration=net.reliableresponse.notification.broker.impl.PropertiesConfigurationBroker");
	pw.println("broker.logging=net.reliableresponse.notification.broker.impl.StdOutLoggingBroker");
	pw.println("broker.notification=net.reliableresponse.notification.broker.impl.oracle.OracleNotificationBroker");
	pw.println("broker.usermgmt=net.reliableresponse.notification.broker.impl.oracle.OracleUserMgmtBroker");
	pw.println("broker.groupmgmt=net.reliableresponse.notification.broker.impl.oracle.OracleGroupMgmtBroker");
	pw.println("broker.schedule=net.reliableresponse.notification.broker.impl.oracle.OracleScheduleBroker");
	pw.println("broker.uuid=net.reliableresponse.notification.broker.impl.oracle.OracleUUIDBroker");
	pw.println("broker.authz=net.reliableresponse.notification.broker.impl.oracle.OracleAuthorizationBroker");
	pw.println("broker.authn=net.reliableresponse.notification.broker.impl.MultiRealmAuthenticationBroker");
	pw.println("broker.database=net.reliableresponse.notification.broker.impl.oracle.OracleDatabaseBroker");
	pw.println("broker.device=net.reliableresponse.notification.broker.impl.oracle.OracleDeviceBroker");
	pw.println("broker.priority=net.reliableresponse.notification.broker.impl.oracle.OraclePriorityBroker");
	pw.println("broker.report=net.reliableresponse.notification.broker.impl.memory.MemoryReportBroker");
	pw.println("broker.calendar=net.reliableresponse.notification.broker.impl.ExchangeCalendarBroker");
      }
      
      pw.println("");
      // Closing flushes PrintWriter's buffered output into the file; without it, the file could be
      // left empty or cut short.
      pw.close();
      // Puts the success message back, which also replaces a failure message left by an earlier
      // activation.
      textArea.setText(info);
    }
    catch (IOException e)
    {
      // A failure to write is printed to the error stream, and the text area reports that the
      // configuration was not saved.
      e.printStackTrace();
      // If getMessage returns null, concatenation shows the word null after the colon.
      textArea.setText("Your configuration could not be saved: " + e.getMessage());
    }
      
    super.panelDeactivate();
  }
}
