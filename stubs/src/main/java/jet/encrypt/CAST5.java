/*
 * Stand-in for the vendor library class jet.encrypt.CAST5: reversible text encryption with a
 * built-in key, handed on to BouncyCastle's CAST5 engine (CBC, PKCS7 padding). The plain text is
 * taken as UTF-8, the cipher text is upper-case hex, so it is safe in XML and property files.
 */
package jet.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

public class CAST5 {
	private static final byte[] KEY = "wlpt.client.key1".getBytes(StandardCharsets.US_ASCII);
	// A fixed IV keeps the result the same for the same text.
	private static final byte[] IV = new byte[8];

	public String encrypt(String sPlain) {
		return Hex.toHexString(run(true, sPlain.getBytes(StandardCharsets.UTF_8))).toUpperCase();
	}

	// Text that is not this class's output fails with an unchecked exception.
	public String decrypt(String sCipher) {
		return new String(run(false, Hex.decode(sCipher)), StandardCharsets.UTF_8);
	}

	private static byte[] run(boolean bEncrypt, byte[] in) {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new CAST5Engine()));
		cipher.init(bEncrypt, new ParametersWithIV(new KeyParameter(KEY), IV));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		try {
			n += cipher.doFinal(out, n);
		} catch (InvalidCipherTextException e) {
			throw new IllegalArgumentException("CAST5 decrypt failed", e);
		}
		return Arrays.copyOf(out, n);
	}
}
