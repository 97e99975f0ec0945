/*
 * Declares remove(), which SessionCommandProxy sends as an instance deletion.
 */
package com.cyrario.iris.interfaces;

import java.io.IOException;

public interface ISessionCommand {
	void remove() throws IOException;
}
