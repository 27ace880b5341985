package com.ralnoro.ds.engine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class is intented to modify an existing URL String obtained from
 * verification of a deployment. Two types of modifications can be performed.
 * One involves modification of the URL's port. The other involves performing
 * a sequence of regular expressions on the URL's file portion.<P>
 * The port modification is straight forward. The port number should not be null
 * or contain a number in String format that can be parsed into an int. The
 * String port number should be between 0 and 2^31.<p>
 * The regular expression sequence uses a Properties object. The String of the
 * Properties object's key entries will be used as a regular expression search
 * string. The String of the Properties object's value entr will be used as a
 * replacement string.<p>
 * Below is a very simple example of using the API. Note that in the example
 * each call to the method modify a URL and the next execution of the method
 * should start using the unmodified URL String. So varying combinations could
 * be performed in one sequence.<p><p>
 * <code>
 * <PRE class="example">
 * String url = "http://myhost.example/pickup/foo.jsp";
 * String port = "8000";
 * Properties props = new Properties();
 * props.setProperty("pickup","delivery");
 * props.setProperty("/foo.jsp","/bar.jsp");
 * URLModifier modifier1 = new URLModifier(url);
 * modifier1.setPort(port); 
 * modifier1.setPathReplaceables(props);
 * 
 *	// portModifications === something like
 *	// "http://myhost.example:8000/delivery/bar.jsp"
 * String portModifications = modifier1.getModifiedUrl();
 * 
 * URLModifier modifier2 == new URLModifier(url);
 * modifier2.setPort(port); 
 * // modify the port and leave the path alone
 *	// portModificationsOnly === something like
 *	// "http://myhost.example:8000/pickup/foo.jsp";
 * String portModificationsOnly = modifier2.getModifiedUrl();
 * 
 *	URLModifier modifier3 == new URLModifier(url);
 * modifier3.setPathReplaceables(props); 
 *	/* not modify the port and modify the file path
 *	// pathModificationsOnly === something like
 *	// "http://myhost.example/delivery/bar.jsp"
 *	 *\ 
 * String pathModificationsOnly = modifier3.getModifiedUrl();
 * </PRE>
 * </code>
 */
public class URLModifier {
	private static final Logger _logger = Logger.getLogger(URLModifier.class);

	/**
	 * Only the source URL is fixed; the port and the replaceables may change at any time.
	 */
	private final String _url;
	private String _port;
	private Properties _pathReplaceables;
	
	/**
	 * Constructor which takes the existing URL String
	 * modify.
	 * @param url existing URL
	 */
	public URLModifier(String url) {
		_url = url;
	}
	
	/**
	 * accessor to the URL String.
	 * @return the URL.
	 */
	public String getUrl() {
		return _url;
	}
	
	/**
	 * accessor to the Port String.
	 * @return the port String.
	 */
	public String getPort() {
		return _port;
	}
	
	/**
	 * accessor to the port String.
	 * @param port the port String.
	 */
	public void setPort(String port) {
		this._port = port;
	}
	
	/**
	 * accessor to the Properties used for regular expressions.
	 * @return the Properties Object used for regular
	 * expressions.
	 */
	public Properties getPathReplaceables() {
		return _pathReplaceables;
	}
	
	/**
	 * accessor to the Properties used for regular expressions.
	 * @param pathReplaceables the Properties Object to be used for
	 * regular expressions.
	 */
	public void setPathReplaceables(Properties pathReplaceables) {
		this._pathReplaceables = pathReplaceables;
	}
	
	/**
	 * This will parse the given String as an int. It will check for
	 * an empty or null value and return that as -1. If the String
	 * is not trimmable or is not a valid int format, -1 is returned.
	 * None of those cases should be seen as error because they just indicate
	 * that the port should not be modified.
	 * @param port to be parsed.
	 * @return an int if it could be parsed from the String, -1 otherwise.
	 */
	private int getPortFromString(String port) {
		int retval = -1;
		if (port == null) {
			return retval;
		}
		if (port.trim().length() == 0) {
			return retval;
		}
		try {
			// parseInt does not trim. " 8000" passes the blank check but fails to parse and yields
			// -1, which leaves the port unchanged.
			retval = Integer.parseInt(port);
		} catch (NumberFormatException e) {
		}
		return retval;
	}
	
	/**
	 * This will perform regular expressions on the given String. The given
	 * String should not be changed, and the Properties will be iterated
	 * for all the regular expression search and replacement Strings. The
	 * resultant String will be returned having been modified by all the
	 * regular expression replacements.
	 * @param file to be modified
	 * @return the modified File/path from the given file String
	 */
	private String getModifiedFile(String file) {
		String retval = file;
		// NOTE : leave the pathReplaceables as null if you don't wish
		// to use it
		if (_pathReplaceables == null) {
			// When no replaceables are set, the path is returned as given, including null.
			return retval;
		}
		if (retval == null) {
			return null;
		}
		for (Iterator<Map.Entry<Object,Object>> iterator = 
			_pathReplaceables.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Object,Object> entry = iterator.next();
			// Keys are regular expressions and values are replacement strings, so "$" and "\" in a
			// value act as group references and escapes. Entries are applied in hashtable order,
			// not insertion order, so overlapping patterns may chain unpredictably. A non-String
			// key or value throws ClassCastException.
			retval = retval.replaceAll((String) entry.getKey(), (String) entry.getValue());
		}
		return retval;
	}

	/**
	 * This will modify the existing check URL depending on the values of the
	 * port & the regular expression Properties values.
	 * If the port is valid, then the port is changed to the new one. 
	 * If the regular expression Properties exist, the file/path portion of the
	 * URL is modified using the Properties.<p>
	 * The old String is needed each time changes to the URL are made. Thus these
	 * changes can be varied as desired in order to obtain different URLs
	 * from the same original and avoid annoying side-effects.
	 * @return String modified check url. This should never be null.
	 * @throws MalformedURLException if the String usecheckUrl cannot be parsed or is
	 * so malformed that it cannot be modified.
	 */
	public String getModifiedUrl() throws MalformedURLException {
		if (_logger.isTraceEnabled()) {
			// The string is built only when trace logging is on.
			_logger.trace(toString());
		}
		// _url is re-parsed on every call, so changes never accumulate. Port and replaceables can
		// be switched between calls to derive different URLs.
		URL base = new URL(_url);
		int port = getPortFromString(_port);
		// -1 keeps the original port. base.getPort() is itself -1 when the URL has no explicit
		// port, so the default stays implicit. A parsed value below -1, such as "-5", makes the
		// URL constructor throw MalformedURLException.
		URL url = new URL(base.getProtocol(), base.getHost(),
			port == -1 ? base.getPort() : port,
			getModifiedFile(base.getFile()));
		return url.toExternalForm();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("URLModifier(");
		sb.append("Url:");
		sb.append(_url);
		sb.append(", Port:");
		sb.append(_port);
		sb.append(", PathReplaceables:");
		sb.append(_pathReplaceables);
		sb.append(")");
		return sb.toString();
	}
}
