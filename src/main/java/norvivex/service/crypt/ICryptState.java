/*
 * Contract for a packet cipher: key and nonce setup, encrypt and decrypt of a given length, nonce
 * access.
 */
package norvivex.service.crypt;

public interface ICryptState {
	public byte[] decrypt(final byte[] data, final int length);

	public boolean isInitialized();

	public byte[] encrypt(final byte[] rawData, final int length);

    public void setKeys(final byte[] rkey, final byte[] eiv, final byte[] div);

    public byte[] getClientNonce();

    public void setServerNonce(byte[] newNonce);

}
