/**
 * Thrown by the CryptoUtil helpers when a cipher, key or random source fails; the cause is kept.
 */
public class CryptoException extends Exception
{
	public CryptoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
