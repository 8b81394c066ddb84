// Stand-in for the Echomine Jabber client library's entry point (see JabberContext).
package com.echomine.jabber;

public class Jabber {
    public JabberSession createSession(JabberContext context) {
        return new JabberSession(context);
    }
}
