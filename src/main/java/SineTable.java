/**
 * Computes fixed-point sine, where a full turn is 0x10000 and 1.0 is 0x8000, from a lazily built
 * 256-entry table. The first quarter comes from an incremental rotation and is then mirrored and
 * negated, and results interpolate linearly between entries.
 */
public final class SineTable
{
	static private int table[];
	
  // a full turn is 0x10000; the result is scaled so that 1.0 is 0x8000
  static public final int sin(int i)
  {
  	if( table == null )
  	{
  		table = new int[1<<8];
    	int x=0, v=0x8000, z=0x324;
    	int j;
    	for( j=0 ; j<0x40 ; j++ ){
    		table[j] = x;
      	v -= x * z >> 15;
      	x += v * z >> 15;
    	}
    	table[j++] = 0x8000;
    	for( ; j<=0x80 ; j++ )
    	{
    		table[j] = table[0x40 - (j - 0x40)];
    	}
    	for( ; j<0x100; j++ )
    	{
    		table[j] = -table[j - 0x80];
    	}
  	}

    int idxFrac = i & 0xff;
    return ( table[(i>>8) + 1 & 0xff] * idxFrac + 
             table[(i>>8)     & 0xff] * (0x100 - idxFrac) ) >> 8;
  }  
}
