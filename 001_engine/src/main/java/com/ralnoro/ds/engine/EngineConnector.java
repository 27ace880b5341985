/*
 * Builds a client-side EngineAdmin that calls a remote engine over Spring HTTP invoker. The public
 * constructor turns a host URL and port into the service URL through URLModifier. getObject
 * configures the invoker with that URL and timeouts, builds the remote proxy and wraps it in a JDK
 * proxy that unwraps reflection exceptions.
 */
package com.ralnoro.ds.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class EngineConnector implements EngineAdminFactory {
	private static Logger _logger = Logger.getLogger(EngineConnector.class);
	private final URL _url;
	/**
	 * One factory bean serves each connector, and every getObject call reconfigures and rebuilds
	 * it, so concurrent calls on the same connector share this state.
	 */
	private final HttpInvokerProxyFactoryBean _httpInvoker = new HttpInvokerProxyFactoryBean();

	protected EngineConnector(URL url) {
		_url = url;
		_httpInvoker.setServiceInterface(EngineAdmin.class);
		_httpInvoker.setBeanClassLoader(EngineAdmin.class.getClassLoader());
	}

	public EngineConnector(String url, String port) throws MalformedURLException {
		this(new URL(modifyUrl(url, port)));
	}

	/**
	 * Each call on the returned proxy is forwarded by reflection to the remote proxy, and an
	 * exception thrown by the target is rethrown as a plain Exception with that exception as its
	 * cause. For setUserLogOn, which declares no checked exception, Java surfaces it as
	 * UndeclaredThrowableException.
	 */
	private EngineAdmin wrapEngineAdmin(final EngineAdmin admin) {
		return (EngineAdmin) Proxy.newProxyInstance(
				EngineAdmin.class.getClassLoader(),
				new Class[] { EngineAdmin.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						try {
							// delegate method call to original instance and let
							// it do all the work

							return method.invoke(admin, args);

						} catch (InvocationTargetException e) {
							throw new Exception(e.getTargetException());
						}
					}
				});
	}

	public EngineAdmin getObject() {
		String urlString = _url.toExternalForm();
		_logger.trace("Connecting to engine using URL:" + urlString);
		_httpInvoker.setServiceUrl(urlString);
		CommonsHttpInvokerRequestExecutor executor = new CommonsHttpInvokerRequestExecutor();
		// Used as both connect and read timeout in milliseconds; if reading EngineDetector.timeout
		// throws, the 5000 stays.
		int rTime = 5000;
		try {
			rTime = Integer.valueOf(EngineDetector.timeout);
		} catch(Exception e) {}
		executor.setConnectTimeout(rTime);
		executor.setReadTimeout(rTime);
		_httpInvoker.setHttpInvokerRequestExecutor(executor);
		// Must come after the URL and executor are set, since it creates the proxy that getObject
		// returns.
		_httpInvoker.afterPropertiesSet();

		EngineAdmin ea = (EngineAdmin) _httpInvoker.getObject();
		return wrapEngineAdmin(ea);
	}

	private static String modifyUrl(String url, String port)
			throws MalformedURLException {

		try {
			URLModifier urlModifier = new URLModifier(url);
			urlModifier.setPort(port);
			Properties props = new Properties();
			props.setProperty("/RDM", "/RTDM");
			props.setProperty("/Event", "/Manager");
			urlModifier.setPathReplaceables(props);
			return urlModifier.getModifiedUrl();
		} catch (MalformedURLException e) {
			throw e;
		}
	}

}
