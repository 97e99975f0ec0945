/*
 * Command-line tool that reads an administrator password from standard input, logs in to the given
 * host and port, and asks the server's admin proxy to shut down; each failure prints a message and
 * exits with status 1.
 */
package com.cyrario.iris.shutdown;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.iris.client.RemoteObjectNotFoundException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.iris.system.interfaces.IServerAdmin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shutdown {
	public static void main(String[] args) {
		// printUsage exits the process, so later lines never see a wrong argument count.
		if (args.length != 2) {
			printUsage();
		}

		String hostname = args[0];
		int port = 0;
		try {
			// A non-numeric port also ends in printUsage, so the default of 0 is never used.
			port = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			printUsage();
		}

		try {
			System.out.print("Enter administrator password: ");
			char[] password = readPassword();

			// System.exit in the catch ends the process, so context is non-null below.
			ServerContext context = null;
			try {
				context = new ServerContext(hostname, port, "administrator",
						password, false);
			} catch (LoginFailedException e) {
				System.out.println("Login failed: " + e.getMessage());
				System.exit(1);
			}

			IServerAdmin admin = (IServerAdmin)context.getCommandProxy("system", "admin");
			admin.shutdown(false);

			// close runs only when shutdown returns normally.
			context.close();
		} catch (IOException e) {
			System.out.println("Unable to shutdown due to communication errors.");
			System.exit(1);
		} catch (RemoteObjectNotFoundException e) {
			handleUnexpectedException();
		} catch (ClassNotFoundException e) {
			handleUnexpectedException();
		}
	}

	private static void printUsage() {
		System.out.println("Usage: shutdown hostname port");
		System.exit(1);
	}

	private static char[] readPassword() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		return in.readLine().toCharArray();
	}

	private static void handleUnexpectedException() {
		System.out.println("Unable to shutdown due to an unexpected server error.");
		System.exit(1);
	}
}
