/*
 * When the panel is shown, it checks whether the pack named "Exchange Web Calendaring" was
 * selected; if not, it reports that and asks the installer frame to skip the panel. Otherwise it
 * reads the hostname, port, username, password and domain install variables, stopping with an
 * error message at the first one that is missing. With all present, it sends an NT-credentialed
 * GET for a five-minute free/busy query and reports success or failure through setError, based on
 * the HTTP status.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class CalendarValidatorPanel extends ValidatorPanel {
	/**
	 * Kept so panelActivate can call skipPanel on the frame.
	 */
	InstallerFrame installerframe;

	public CalendarValidatorPanel(InstallerFrame installerframe,
			InstallData installdata) {
		super("Checking Exchange Web Calendar Settings", installerframe,
				installdata);
		this.installerframe = installerframe;
	}

	@Override
	public void panelActivate() {
		// Set before any check, so every early return below leaves the panel marked as worked.
		setWorked(true);
		boolean exchange = false;
		for (int i = 0; i < installdata.selectedPacks.size(); i++) {
			Pack pack = installdata.selectedPacks.get(i);
			if (pack.name.equals("Exchange Web Calendaring")) {
				exchange = true;
			}
		}
		if (!exchange) {
			setError("Exchange calendar not installed.  Skipping validation.  Please click next to continue");
			setWorked(true);
			installerframe.skipPanel();
			return;
		}
		String host = installdata.getVariable("calendar.exchange.hostname");
		if (host == null || host.length() == 0) {
			setError("Please enter a hostname");
			return;
		}
		// -1 is the sentinel: a missing or non-numeric variable makes parseInt throw, the value
		// stays -1 and the check below asks for a port.
		int port = -1;
		try {
			port = Integer.parseInt(installdata
					.getVariable("calendar.exchange.port"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (port < 0) {
			setError("Please enter a port");
			return;
		}
		String username = installdata
				.getVariable("calendar.exchange.username");
		if (username == null || username.length() == 0) {
			setError("Please enter a username");
			return;
		}
		String password = installdata
				.getVariable("calendar.exchange.password");
		if (password == null || password.length() == 0) {
			setError("Please enter a password");
			return;
		}
		String domain = installdata.getVariable("calendar.exchange.domain");
		if (domain == null || domain.length() == 0) {
			setError("Please enter a domain");
			return;
		}
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date date = new Date();

			// get TZ offset
			int zoneOffsetMs = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
			int dstOffsetMs = Calendar.getInstance().get(Calendar.DST_OFFSET);
			// Integer division gives whole hours, e.g. -18000000 ms gives -5, which becomes "-5",
			// then "5", then "05", then "-05", then "-05:00"; a +5:30 zone becomes "+05:00".
			int offsetHours = (zoneOffsetMs + dstOffsetMs) / 3600000;
			String utcOffset = offsetHours + "";
			// The sign is dropped first so the zero padding goes between the sign and the digits.
			if (offsetHours < 0)
				utcOffset = utcOffset.substring(1);
			if (offsetHours < 10 && offsetHours > -10)
				utcOffset = "0" + utcOffset;
			if (offsetHours >= 0)
				utcOffset = "+" + utcOffset;
			else
				utcOffset = "-" + utcOffset;
			utcOffset += ":00";

			Calendar endCal = Calendar.getInstance();
			// Calendar is lenient by default, so minute 62 rolls over into the next hour.
			endCal.set(Calendar.MINUTE, endCal.get(Calendar.MINUTE) + 5);
			Date endDate = endCal.getTime();
			// Queries a window from now to five minutes later in local time, with the offset
			// appended, for a fixed test address.
			String url = "http://" + host + ":" + port
					+ "/public/?Cmd=freebusy" + "&start=" + df.format(date)
					+ utcOffset + "&end=" + df.format(endDate) + utcOffset
					+ "&interval=10" + "&u=SMTP:test@test.com";

			HttpClient client = new HttpClient();
			client.getParams().setParameter(
					"http.useragent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
			HttpURL httpUrl = new HttpURL(url);
			NTCredentials creds = new NTCredentials(username, password, host,
					domain);
			// AuthScope.ANY offers these credentials to any host and realm that challenges.
			client.getState().setCredentials(AuthScope.ANY, creds);
			HttpMethod method = new GetMethod();
			method.setURI(httpUrl);
			method.addRequestHeader("Translate", "t");
			int status = client.executeMethod(method);
			method.getResponseBodyAsString();
			// Any status outside 200–299 counts as a failed login.
			if (status < HttpStatus.SC_OK
					|| status >= HttpStatus.SC_MULTIPLE_CHOICES) {
				setError("Could not login to Exchange Web Service.");
				return;
			}
			setError("Connection to Exchange web access succeeded.");
		} catch (Exception e) {
			e.printStackTrace();
			setError("Could not login to Exchange Web Service.");
			return;
		}
	}
}
