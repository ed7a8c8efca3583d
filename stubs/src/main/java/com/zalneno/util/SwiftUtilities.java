/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.util;

import java.io.IOException;
import java.io.InputStream;

public class SwiftUtilities {

	public static byte[] loadImageAsBytes(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
