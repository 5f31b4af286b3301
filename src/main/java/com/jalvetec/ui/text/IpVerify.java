/*
 * Checks that a dotted string looks like an IPv4 host address: ipToInt parses it into four
 * numbers, and Verify checks their ranges.
 */
package com.jalvetec.ui.text;

public class IpVerify
{
    private static int[] ipToInt( String ip )
    {
        int[] result;

        result      = new int[4];
        result[0]   = 0;
        result[1]   = 0;
        result[2]   = 0;
        result[3]   = 0;

        try
        {
            int        d;
            char[]    chars;

            d = 0;

            chars = ip.toCharArray();

		    for(int c=0; c<chars.length; c++)
		    {
			    if( chars[c] != '.' && (chars[c] < '0' || chars[c] > '9') )
                    throw new NumberFormatException( ip );
			    if( chars[c] != '.' )
                    result[d] = (result[d] * 10) + (chars[c] - '0');
                else
                {
                   d++;
                }
		    }

            return result;
        }
        catch(Exception e)
        {
            result[0] = -1;	// more than four parts or a non-digit: not an address
        }

        return result;
    }

    public static boolean Verify(String ip)
    {
        int[]    ipv4;
        boolean    valid=true;


        ipv4        = ipToInt( ip.trim() );

	    for(int i=0; i<4; i++)
	    {
            if ( ((i == 0) || (i == 3)) && (ipv4[i] == 0))
		        valid = false;			// the first and the last octet must not be 0
            else if  ((ipv4[i] < 0) || (ipv4[i] >= 255))
	 	        valid = false;				
	    }
    
        return valid;
    }
}
