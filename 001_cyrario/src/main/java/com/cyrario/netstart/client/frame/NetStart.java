/*
 * Entry point that reads seven fixed positional arguments plus any extra ones for the target main,
 * installs a security manager under an all-privileges policy, and then repeatedly tries to build a
 * Launcher and start the named class. Each attempt resolves the server host again and, for a
 * non-loopback host with manual proxy configured, the proxy host and port from the configuration
 * manager. A connection error offers the configuration dialog and retries, while a refused dialog,
 * failed login or initialization error ends the process with status 1.
 */
package com.cyrario.netstart.client.frame;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.netstart.client.AllPrivilegesPolicy;
import com.cyrario.netstart.client.ConfigurationDialog;
import com.cyrario.netstart.client.ConfigurationManager;
import com.cyrario.netstart.client.LauncherInitializationException;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Policy;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Main class
 */
public class NetStart {

	/**
	 * Reads parameters and launches application.
	 */
	public static void main(String args[]) {
		// Example: "host 8080 true app bob pw Main" gives an empty margs, and appending "x y"
		// gives margs {x, y}.
		if (args.length < 7) {
			printUsage(args);
			System.exit(1);
		}

		InetAddress address = null;
		int port = 0;
		int argNum = 0;
		String host = args[argNum++];
		try {
			port = Integer.parseInt(args[argNum++]);
		} catch (NumberFormatException e) {
			printUsage(args);
			System.exit(1);
		}
		
		// The policy is set before the security manager, so permission checks under the new
		// manager consult the all-privileges policy.
		Policy.setPolicy(new AllPrivilegesPolicy());
		System.setSecurityManager(new SecurityManager());
		
		// Only the exact text "true" turns on SSL; "TRUE" or "yes" give false.
		boolean encrypted = args[argNum++].equals("true");
		String application = args[argNum++];
		String user = args[argNum++];
		String password = args[argNum++];
		String classname = args[argNum++];
		String margs[] = new String[args.length - 7];
		for (int i = 0; i < margs.length; i++) {
			margs[i] = args[i + 7];
		}

		ConfigurationManager m = ConfigurationManager.instance();
		
		// The proxy settings are read again on each try, so new ones from the dialog apply.
		while( true ) {
			String useProxy = m.getUseProxy();
			InetAddress proxyAddress = null;
			// Stays -1 when no proxy is used or the configured port text cannot be parsed, since
			// that parse error is swallowed below.
			int proxyPort = -1;
			try {
				address = InetAddress.getByName(host);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Failed to find address for "+ host, 
											  "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Loopback hosts always go direct, even when manual proxy is configured.
			if( !address.isLoopbackAddress() && ConfigurationManager.MANUAL_PROXY.equals(useProxy) ) {
				String proxyHost = m.getProxyHost();
				String strProxyPort = m.getProxyPort();
				try {
					proxyPort = Integer.parseInt(strProxyPort);
				} catch( Throwable e ) {
				}
				try {
					proxyAddress = InetAddress.getByName(proxyHost);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Failed to find address for "+ proxyHost, 
												  "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			try {
				Launcher l = new Launcher(address, port, proxyAddress, proxyPort, application, user, password.toCharArray(), 
										  encrypted);
				// The look and feel is set after connecting but before the started class builds
				// its UI; the earlier dialogs use the default one, and a failure here is ignored.
				if( ConfigurationManager.NATIVE_LAF.equals(m.getLookAndFeel()) ) {
					try { 
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch(Exception e) {}
				}
				l.startFrame(classname, margs);
				// startFrame handles its own failures, so the loop ends here whether or not the
				// class actually ran.
				break;
			} catch (IOException e) {
				if( JOptionPane.showConfirmDialog(null,
							"Failed to connect to the server\n" +
							"Do you want to configure proxy server information?",
							"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION ) {
					// After the dialog, the loop tries again with whatever proxy settings the
					// configuration manager now returns.
					new ConfigurationDialog(null).show();
				}
				else {
					System.exit(1);
				}
			} catch (LoginFailedException x) {
				JOptionPane.showMessageDialog(null, "Login failed, user or password is incorrect.", 
											  "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			} catch (LauncherInitializationException e) {
				String msg = e.getMessage();
				// Fallback text for an exception that carries no message.
				if( msg == null )
					msg = "Failed to initialize server connection.\nERROR: "+ e.toString();
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}
	}

	/**
	 * Joins the received arguments with a space after each and shows them next to the expected
	 * parameter order.
	 */
	private static void printUsage(String[] args) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			sb.append(args[i]);
			sb.append(' ');
		}
		JOptionPane.showMessageDialog(null, "Wrong parameters: "+ sb.toString() + "\n" +
				"Parameters required: hostname port secure application user password classname arguments", 
				"Wrong parameters", JOptionPane.ERROR_MESSAGE);
	}
}
