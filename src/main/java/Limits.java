/**
 * Returns a fixed maximum item count of 19.
 */
public final class Limits
{
	static public int getMaxItems()
	{
		return 19;
	}
}
