/*
 * Exercises the service-check panels. Each test builds an InstallData with ServiceCheck.data,
 * passing the pack names the panel checks for, then sets the panel's account variables. It builds
 * the panel on a frame from ServiceCheck.frame, calls panelActivate and reads the outcome message
 * back through getError. Several tests reuse one panel and call panelActivate again after changing
 * a variable, so each activation has to read the variables afresh. Servers the panels reach are
 * started in-process on loopback ports and stopped in finally blocks: a FreeBusyServer, an
 * in-memory LDAP directory and a GreenMail POP3 server.
 */
package com.izforge.izpack.panels;

import static com.izforge.izpack.panels.ServiceCheck.data;
import static com.izforge.izpack.panels.ServiceCheck.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import calendar.FreeBusyServer;

import java.util.Properties;

import javax.mail.Session;

import org.junit.jupiter.api.Test;

class ValidatorPanelsTest {

    @Test
    void aimSignsInAndAsksForAMissingPassword() {
        // The panel is given this same data object, so the second half can change a variable on it
        // and reactivate without building a new panel.
        InstallData data = data("AOL IM Support");
        data.setVariable("aim.account", "notifier");
        data.setVariable("aim.password", "secret");
        AIMValidatorPanel panel = new AIMValidatorPanel(frame(), data);
        panel.panelActivate();
        assertEquals("Connection to AIM successful", panel.getError());

        // An empty password is what yields the prompt; the account is still set, so the message
        // points at the password alone.
        data.setVariable("aim.password", "");
        panel.panelActivate();
        assertEquals("Please enter a password", panel.getError());
    }

    @Test
    void aPanelWhosePackIsNotSelectedSkipsItself() {
        InstallerFrame frame = frame();
        // Only "Core" is named, so the panel's own pack is not among those passed. verify then
        // checks that the mocked frame got skipPanel, and the skipped panel must still count as
        // validated.
        YahooValidatorPanel panel = new YahooValidatorPanel(frame, data("Core"));
        panel.panelActivate();
        verify(frame).skipPanel();
        assertTrue(panel.isValidated());
    }

    @Test
    void jabberMsnAndYahooSignIn() {
        // One data object carries the pack names and credentials of all three panels, each under
        // its own variable prefix, so the panels are activated one after another on the same data.
        InstallData data = data("Jabber IM Support", "MSN Messenger Support", "Yahoo Messenger Support");
        data.setVariable("jabber.server", "127.0.0.1");
        data.setVariable("jabber.account", "notifier");
        data.setVariable("jabber.password", "secret");
        data.setVariable("msn.account", "notifier@example.com");
        data.setVariable("msn.password", "secret");
        data.setVariable("yahoo.account", "notifier");
        data.setVariable("yahoo.password", "secret");
        JabberValidatorPanel jabber = new JabberValidatorPanel(frame(), data);
        jabber.panelActivate();
        assertEquals("Connection to Jabber successful", jabber.getError());
        MSNValidatorPanel msn = new MSNValidatorPanel(frame(), data);
        msn.panelActivate();
        assertEquals("Connection to MSN Messenger successful", msn.getError());
        YahooValidatorPanel yahoo = new YahooValidatorPanel(frame(), data);
        yahoo.panelActivate();
        assertEquals("Connection to Yahoo Messenger successful", yahoo.getError());
    }

    @Test
    void dialogicOpensANamedBoardAndRefusesAnUnknownOne() {
        InstallData data = data("Dialogic Support");
        // This board name is accepted; "board9" below is not, and the same panel reports the open
        // failure on its second activation.
        data.setVariable("dialogic.incoming.boardname", "dxxxB1C1");
        DialogicValidatorPanel panel = new DialogicValidatorPanel(frame(), data);
        panel.panelActivate();
        assertEquals("Dialogic configuration successful", panel.getError());

        data.setVariable("dialogic.incoming.boardname", "board9");
        panel.panelActivate();
        assertEquals("Could not open your Dialogic board.  Please check your setup.", panel.getError());
    }

    @Test
    void sameTimeChecksItsFields() {
        InstallData data = data("SameTime IM Support");
        // With no server variable set, activation stops at the server-name check.
        data.setVariable("sametime.account", "notifier");
        SameTimeValidatorPanel panel = new SameTimeValidatorPanel(frame(), data);
        panel.panelActivate();
        assertEquals("Please enter a server name", panel.getError());
    }

    @Test
    void calendarAsksTheFreeBusyUrl() throws Exception {
        // Port 18089 with the user and password the panel is given below; start returns the
        // server, so finally can stop it even when an assertion fails.
        FreeBusyServer server = new FreeBusyServer(18089, "notifier", "secret").start();
        try {
            InstallData data = data("Exchange Web Calendaring");
            data.setVariable("calendar.exchange.hostname", "127.0.0.1");
            data.setVariable("calendar.exchange.port", "18089");
            data.setVariable("calendar.exchange.username", "notifier");
            data.setVariable("calendar.exchange.password", "secret");
            CalendarValidatorPanel panel = new CalendarValidatorPanel(frame(), data);
            panel.panelActivate();
            // Hostname, port and credentials are not enough: without calendar.exchange.domain the
            // panel reports the missing domain instead of a login result.
            assertEquals("Please enter a domain", panel.getError());

            data.setVariable("calendar.exchange.domain", "EXAMPLE");
            panel.panelActivate();
            assertEquals("Connection to Exchange web access succeeded.", panel.getError());

            // Nothing in this test listens on 18090, so the same panel now fails to log in, with
            // the same text as the wrong-password case in the next test.
            data.setVariable("calendar.exchange.port", "18090");
            panel.panelActivate();
            assertEquals("Could not login to Exchange Web Service.", panel.getError());
        } finally {
            server.stop();
        }
    }

    @Test
    void calendarRefusesAWrongPassword() throws Exception {
        FreeBusyServer server = new FreeBusyServer(18089, "notifier", "secret").start();
        try {
            InstallData data = data("Exchange Web Calendaring");
            data.setVariable("calendar.exchange.hostname", "127.0.0.1");
            data.setVariable("calendar.exchange.port", "18089");
            data.setVariable("calendar.exchange.username", "notifier");
            data.setVariable("calendar.exchange.password", "wrong");
            data.setVariable("calendar.exchange.domain", "EXAMPLE");
            CalendarValidatorPanel panel = new CalendarValidatorPanel(frame(), data);
            panel.panelActivate();
            assertEquals("Could not login to Exchange Web Service.", panel.getError());
        } finally {
            server.stop();
        }
    }

    @Test
    void ldapLogsInSearchesWithPagedResultsAndRefusesAWrongPassword() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Only this bind DN with "secret" is accepted by the in-memory directory, so the "wrong"
        // password set below fails the bind.
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry has to exist before an entry can be added under it; jane gives the search
        // under ldap.base at least one entry to return.
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: cn=jane,dc=example,dc=com", "objectClass: person", "cn: jane", "sn: Doe");
        ldap.startListening();
        try {
            InstallData data = data("LDAP Support");
            // getListenPort gives the port chosen by startListening, and it is written into one
            // host:port variable.
            data.setVariable("ldap.host", "127.0.0.1:" + ldap.getListenPort());
            data.setVariable("ldap.username", "cn=admin,dc=example,dc=com");
            data.setVariable("ldap.password", "wrong");
            data.setVariable("ldap.base", "dc=example,dc=com");
            LDAPValidatorPanel panel = new LDAPValidatorPanel(frame(), data);
            panel.panelActivate();
            assertEquals("Could not login to LDAP as cn=admin,dc=example,dc=com", panel.getError());
            assertFalse(panel.isValidated());

            data.setVariable("ldap.password", "secret");
            panel.panelActivate();
            assertEquals("Your connection to LDAP succeeded", panel.getError());
            // A successful check also writes ldap.usepagecontrols as "true" into the data.
            assertEquals("true", data.getVariable("ldap.usepagecontrols"));
            assertTrue(panel.isValidated());
        } finally {
            // shutDown(true) also closes client connections still open, so a connection left by
            // the panel does not keep the server running.
            ldap.shutDown(true);
        }
    }

    @Test
    void popOpensTheInboxAndReportsAWrongPassword() {
        // POP3 on loopback port 3110, matching the mail.pop3.port property set below.
        GreenMail mail = new GreenMail(new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        mail.start();
        // the panel asks the default mail session, which keeps the properties it was first made with:
        // point POP3 at the test server's port instead of 110
        Properties props = new Properties();
        props.setProperty("mail.pop3.port", "3110");
        // The returned session is discarded; the call only fixes the properties of the default
        // instance before the panel asks for it.
        Session.getDefaultInstance(props, null);
        try {
            mail.setUser("notifier@example.com", "notifier", "secret");
            // No pack names are passed here; the panel is pointed at POP through incomingMail =
            // "mail.pop" instead.
            InstallData data = data();
            data.setVariable("incomingMail", "mail.pop");
            data.setVariable("email.pop.address", "127.0.0.1");
            data.setVariable("username", "notifier");
            data.setVariable("password", "secret");
            PopValidatorPanel panel = new PopValidatorPanel(frame(), data);
            panel.panelActivate();
            assertEquals("POP Configuration successful.  Please press next to continue.", panel.getError());

            data.setVariable("password", "wrong");
            panel.panelActivate();
            assertEquals("POP Configuration unsuccessful.  Please press back and confirm your settings.", panel.getError());
        } finally {
            mail.stop();
        }
    }
}
