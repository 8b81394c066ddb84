/*
 * Opens five vendor web pages in the desktop browser during an installer step, using two
 * arguments: a product prefix and a language code. run checks the arguments and browser support,
 * then builds each address and passes it to browse. browse pauses briefly before each open and
 * logs failures through the installer's process handler rather than throwing. Two static maps are
 * filled once when the class loads and only read afterwards. They turn the prefix into a product
 * page address and, for some prefixes, a demo site segment. Unknown prefixes fall back to the home
 * page or a redirection address.
 */
package org.belsara;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.HashMap;
import java.util.Map;

public class advertising {

	/**
	 * BASE is the prefix of every address built by put and of the shared pjpro address; DEMO_BASE
	 * is read only by urlDemonstration.
	 */
	private static final String BASE = "https://www.vendor.example/";
	private static final String DEMO_BASE = "https://demo.vendor.example/";

	/**
	 * Each of these ends with an open query key; callers append the language, or for
	 * URL_ADVERTISING the uppercased prefix and then a separate LANGUAGE parameter.
	 */
	private static final String URL_EUROPESOFTWARES = "https://www.vendor.example/default.aspx?LANGUAGE=";
	private static final String URL_DOWNLOADS = "https://www.vendor.example/downloads.aspx?LANGUAGE=";
	private static final String URL_SUPPORT = "https://e-commerce-support.vendor.example/default.aspx?LANGUAGE=";
	private static final String URL_ADVERTISING = "https://redirections.vendor.example/redirections.aspx?SOFTWARE=";

	/**
	 * Both maps are built once, at class initialisation, and nothing here modifies them
	 * afterwards.
	 */
	private static final Map<String, String> DEMO_SEGMENTS = buildDemoSegments();
	private static final Map<String, String> SOFTWARE_URLS = buildSoftwareUrls();

	/**
	 * args[0] is the product prefix and args[1] the language. With fewer than two arguments, no
	 * desktop support or no BROWSE action, nothing opens and nothing is logged. Otherwise the
	 * pages open in this order: home, downloads, product, support, demo.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		if (args == null || args.length < 2)
			return;
		if (!java.awt.Desktop.isDesktopSupported())
			return;
		if (!java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE))
			return;
		// lang is appended exactly as given for the first four pages, but urlDemonstration
		// uppercases it.
		String lang = args[1];
		browse(handler, URL_EUROPESOFTWARES + lang);
		browse(handler, URL_DOWNLOADS + lang);
		// urlSoftware always returns an address ending in LANGUAGE=, so appending lang completes
		// it. For example, prefix "pt" with lang "fr" gives the pdftoimagespro page ending
		// LANGUAGE=fr.
		browse(handler, urlSoftware(args[0]) + lang);
		browse(handler, URL_SUPPORT + lang);
		browse(handler, urlDemonstration(args[0], lang));
	}

	/**
	 * Failures are contained per page, so one page that cannot open does not stop the ones after
	 * it.
	 */
	private void browse(AbstractUIProcessHandler handler, String url) {
		try {
			// The 100 ms pause before every open spaces out the browser launches.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets later code see the interruption. Each later browse
			// call's sleep then throws at once, so the remaining pages open without a pause.
			Thread.currentThread().interrupt();
		}
		try {
			// A malformed address, such as a language containing a space, raises
			// URISyntaxException from the URI constructor. That exception is caught by the same
			// handler as browser errors.
			java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
		} catch (Exception e) {
			// The message includes the address and the exception text, so the log shows which page
			// failed.
			handler.logOutput("advertising: impossible d'ouvrir " + url + " : " + e.getMessage(), true);
		}
	}

	/**
	 * The prefix is matched case-insensitively. For example, ("wo", "en") gives DEMO_BASE +
	 * "demo_webmailpro/default.aspx?LANGUAGE=EN". An unmatched prefix such as "pt" gives the
	 * redirection address ending SOFTWARE=PT&LANGUAGE=EN.
	 */
	private String urlDemonstration(String prefix, String lang) {
		String segment = DEMO_SEGMENTS.get(prefix.toUpperCase());
		if (segment != null)
			return DEMO_BASE + segment + "/default.aspx?LANGUAGE=" + lang.toUpperCase();
		return URL_ADVERTISING + prefix.toUpperCase() + "&LANGUAGE=" + lang.toUpperCase();
	}

	/**
	 * Lookup uppercases the prefix, so "dm0" finds the DM0 entry. An unknown prefix returns the
	 * home address, which still ends in LANGUAGE=, so run's append still yields a complete
	 * address. A null prefix throws NullPointerException from toUpperCase inside run, which does
	 * not catch it.
	 */
	private String urlSoftware(String prefix) {
		String url = SOFTWARE_URLS.get(prefix.toUpperCase());
		return url != null ? url : URL_EUROPESOFTWARES;
	}

	/**
	 * The keys are the same 17 prefixes as the demonstration section of buildSoftwareUrls. Only
	 * these prefixes get a demo site address; every other prefix gets the redirection address.
	 */
	private static Map<String, String> buildDemoSegments() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("BO", "demo_blog");
		m.put("CI", "demo_chatbotia");
		m.put("CH", "demo_onlinechatx15");
		m.put("GB", "demo_guestbook");
		m.put("LB", "demo_littlewebbusiness");
		m.put("LE", "demo_littlewebcenter");
		m.put("NS", "demo_notations");
		m.put("SN", "demo_socialnetworkpublisher");
		m.put("SW", "demo_sportwebsite");
		m.put("WV", "demo_webcollaborativ");
		m.put("WH", "demo_webfiles");
		m.put("WM", "demo_webforum");
		m.put("WK", "demo_webkwsbot");
		m.put("WO", "demo_webmailpro");
		m.put("WQ", "demo_webqcmbot");
		m.put("QR", "demo_webqrbot");
		m.put("WT", "demo_webtweeter");
		return m;
	}

	/**
	 * Keys ending in 0 are distinct from bare two-letter keys, so "DM0" and "DM" map to different
	 * pages. Because HashMap.put replaces an existing value, a repeated key would keep only its
	 * last entry.
	 */
	private static Map<String, String> buildSoftwareUrls() {
		Map<String, String> m = new HashMap<String, String>();
		// free
		put(m, "DM0", "free-software-windows-macintosh-linux-solaris-dactylomagic", "dactylomagic");
		put(m, "EB0", "free-software-windows-macintosh-linux-solaris-esbackup", "esbackup");
		put(m, "JE0", "free-software-windows-macintosh-linux-solaris-jes", "jes");
		put(m, "OR0", "free-software-windows-macintosh-linux-solaris-rvb", "rvb");
		put(m, "SR0", "free-software-windows-macintosh-linux-solaris-soundrecorder", "soundrecorder");
		put(m, "ER0", "free-software-windows-macintosh-linux-solaris-easyrss", "easyrss");
		put(m, "BL0", "free-software-windows-macintosh-linux-solaris-emailblacklister", "emailblacklister");
		put(m, "WL0", "free-software-windows-macintosh-linux-solaris-emailwhitelister", "emailwhitelister");
		put(m, "ED0", "free-software-windows-macintosh-linux-solaris-jeditplus", "jeditplus");
		put(m, "MM0", "free-software-windows-macintosh-linux-solaris-jmanagermusic", "jmanagermusic");
		put(m, "MP0", "free-software-windows-macintosh-linux-solaris-jmanagerpodcast", "jmanagerpodcast");
		put(m, "MR0", "free-software-windows-macintosh-linux-solaris-jmanagerradio", "jmanagerradio");
		put(m, "JP0", "free-software-windows-macintosh-linux-solaris-jpdfreader", "jpdfreader");
		put(m, "PW0", "free-software-windows-macintosh-linux-solaris-jpowerarchiver", "jpowerarchiver");
		put(m, "JX0", "free-software-windows-macintosh-linux-solaris-jxmleditor", "jxmleditor");
		put(m, "IA0", "free-software-windows-macintosh-linux-solaris-iaassistant", "iaassistant");
		put(m, "IC0", "free-software-windows-macintosh-linux-solaris-iacompanion", "iacompanion");
		put(m, "SS0", "free-software-windows-macintosh-linux-solaris-simplestreamplayer", "simplestreamplayer");
		// shareware
		put(m, "AB", "shareware-windows-macintosh-linux-solaris-accessmybutton", "accessmybutton");
		put(m, "AK", "shareware-windows-macintosh-linux-solaris-accessmytask", "accessmytask");
		put(m, "AW", "shareware-windows-macintosh-linux-solaris-accessmyweb", "accessmyweb");
		put(m, "AC", "shareware-windows-macintosh-linux-solaris-alarmclockevent", "alarmclockevent");
		put(m, "AE", "shareware-windows-macintosh-linux-solaris-anonymousemail", "anonymousemail");
		put(m, "CC", "shareware-windows-macintosh-linux-solaris-clicandcapture", "clicandcapture");
		put(m, "CV", "shareware-windows-macintosh-linux-solaris-cvselector", "cvselector");
		put(m, "DP", "shareware-windows-macintosh-linux-solaris-dactylomagicplus", "dactylomagicplus");
		put(m, "DM", "shareware-windows-macintosh-linux-solaris-dactylomagicpro", "dactylomagicpro");
		put(m, "DK", "shareware-windows-macintosh-linux-solaris-databook", "databook");
		put(m, "DE", "shareware-windows-macintosh-linux-solaris-docemail", "docemail");
		put(m, "DC", "shareware-windows-macintosh-linux-solaris-downloadchecker", "downloadchecker");
		put(m, "EB", "shareware-windows-macintosh-linux-solaris-easybackup", "easybackup");
		put(m, "ED", "shareware-windows-macintosh-linux-solaris-easydraw", "easydraw");
		put(m, "EF", "shareware-windows-macintosh-linux-solaris-easyftpclient", "easyftpclient");
		put(m, "EI", "shareware-windows-macintosh-linux-solaris-easyiconmaker", "easyiconmaker");
		put(m, "EC", "shareware-windows-macintosh-linux-solaris-emailchecker5", "emailchecker5");
		put(m, "EM", "shareware-windows-macintosh-linux-solaris-emailchecker5basic", "emailchecker5basic");
		put(m, "FE", "shareware-windows-macintosh-linux-solaris-fastemailer", "fastemailer");
		put(m, "FX", "shareware-windows-macintosh-linux-solaris-fastfaxer", "fastfaxer");
		put(m, "FS", "shareware-windows-macintosh-linux-solaris-fastsmser", "fastsmser");
		put(m, "FW", "shareware-windows-macintosh-linux-solaris-flowmemo", "flowmemo");
		put(m, "HM", "shareware-windows-macintosh-linux-solaris-helpme", "helpme");
		put(m, "MU", "shareware-windows-macintosh-linux-solaris-multipagesprintingpro", "multipagesprintingpro");
		// Thirteen prefixes share one page whose file name does not match its folder name the way
		// put expects. They therefore skip put and all map to this single string.
		String pjproUrl = BASE + "shareware-windows-macintosh-linux-solaris-pjpro/pjpro.aspx?LANGUAGE=";
		for (String s : new String[] { "PA", "BE", "PB", "CA", "PD", "PI", "PJ", "PP", "MA", "PO", "PS", "PU", "SU" })
			m.put(s, pjproUrl);
		put(m, "PT", "shareware-windows-macintosh-linux-solaris-pdftoimagespro", "pdftoimagespro");
		put(m, "PF", "shareware-windows-macintosh-linux-solaris-perf", "perf");
		put(m, "PR", "shareware-windows-macintosh-linux-solaris-presence", "presence");
		put(m, "QA", "shareware-windows-macintosh-linux-solaris-quickaccess", "quickaccess");
		put(m, "QC", "shareware-windows-macintosh-linux-solaris-quickhelp", "quickhelp");
		put(m, "OR", "shareware-windows-macintosh-linux-solaris-rvbpro", "rvbpro");
		put(m, "SM", "shareware-windows-macintosh-linux-solaris-spymonitor", "spymonitor");
		put(m, "SP", "shareware-windows-macintosh-linux-solaris-spysound", "spysound");
		put(m, "SZ", "shareware-windows-macintosh-linux-solaris-summarizer", "summarizer");
		put(m, "SE", "shareware-windows-macintosh-linux-solaris-surfregex", "surfregex");
		put(m, "VC", "shareware-windows-macintosh-linux-solaris-videoconverter", "videoconverter");
		put(m, "WC", "shareware-windows-macintosh-linux-solaris-whoisconnectedtomypc", "whoisconnectedtomypc");
		// demonstration
		put(m, "BO", "demonstration-windows-iis-asp-blog", "blog");
		put(m, "CI", "demonstration-windows-iis-asp-chatbotia", "chatbotia");
		put(m, "CH", "demonstration-windows-iis-asp-chatonlinex15", "chatonlinex15");
		put(m, "GB", "demonstration-windows-iis-asp-guestbook", "guestbook");
		put(m, "LB", "demonstration-windows-iis-asp-littlewebbusiness", "littlewebbusiness");
		put(m, "LE", "demonstration-windows-iis-asp-littlewebcenter", "littlewebcenter");
		put(m, "NS", "demonstration-windows-iis-asp-notations", "notations");
		put(m, "SN", "demonstration-windows-iis-asp-socialnetworkpublisher", "socialnetworkpublisher");
		put(m, "SW", "demonstration-windows-iis-asp-sportwebsite", "sportwebsite");
		put(m, "WV", "demonstration-windows-iis-asp-webcollaborativ", "webcollaborativ");
		put(m, "WH", "demonstration-windows-iis-asp-webfilesbot", "webfilesbot");
		put(m, "WM", "demonstration-windows-iis-asp-webforum", "webforum");
		put(m, "WK", "demonstration-windows-iis-asp-webkwsbot", "webkwsbot");
		put(m, "WO", "demonstration-windows-iis-asp-webmailpro", "webmailpro");
		put(m, "WQ", "demonstration-windows-iis-asp-webqcmbot", "webqcmbot");
		put(m, "QR", "demonstration-windows-iis-asp-webqrbot", "webqrbot");
		put(m, "WT", "demonstration-windows-iis-asp-webtweet", "webtweet");
		return m;
	}

	/**
	 * Joins BASE, folder, a slash, page and ".aspx?LANGUAGE=". For example, ("PF",
	 * "shareware-windows-macintosh-linux-solaris-perf", "perf") stores BASE followed by that
	 * folder, then "/perf.aspx?LANGUAGE=".
	 */
	private static void put(Map<String, String> m, String prefix, String folder, String page) {
		m.put(prefix, BASE + folder + "/" + page + ".aspx?LANGUAGE=");
	}
}
