package com.zenvovan.onlineradioplayer;

/**
 * Bit pattern matching for single bytes.
 */
public class BinaryParser
{
    /**
     * The pattern has eight characters, most significant bit first: '1' and '0' must match the
     * bit, 'x' matches either. For example, 0xE3 matches "111xxxxx".
     */
    public static boolean matchPattern(byte value, String pattern)
    {
        for(int i = 0; i < 8; i++)
        {
            char bit = ((value >> (7 - i)) & 1) == 1 ? '1' : '0';
            if(pattern.charAt(i) != 'x' && pattern.charAt(i) != bit)
                return false;
        }
        return true;
    }
}
