package com.bratefen.comboTCP.iptables;

/**
 * A class to composite two byte arrays.
 * <p>
 * Class is non-synchronized
 */
public class CompositeByteArray {
    private byte[] firstArray;
    private int firstOffset;
    private byte[] secondArray;
    private int totalLen, firstLen, secondLen;

    /**
     * Views firstArray from firstOffset onward, followed by secondArray from 0, as one sequence of
     * totalLen bytes.
     */
    public CompositeByteArray(byte[] firstArray, int firstOffset, byte[] secondArray, int totalLen){
        this.firstArray = firstArray;
        this.firstOffset = firstOffset;
        this.secondArray = secondArray;
        this.totalLen = totalLen;

        // firstLen is min(firstArray.length - firstOffset, totalLen) and the rest goes to
        // secondArray; e.g. length 10, offset 4, totalLen 9 gives firstLen 6, secondLen 3.
        int arr1MaxLen = firstArray.length - firstOffset;
        firstLen = arr1MaxLen;
        secondLen = 0;
        if(arr1MaxLen < totalLen) secondLen = totalLen - arr1MaxLen;
        else firstLen = totalLen;
    }

    public byte[] getbArr1() {
        return firstArray;
    }
    public int getbArr1Offset() {
        return firstOffset;
    }

    public byte[] getbArr2() {
        return secondArray;
    }
    public int getTotalLen() {
        return totalLen;
    }
    public int getbArr1Len() {
        return firstLen;
    }
    public int getbArr2Len() {
        return secondLen;
    }

    public boolean startsWith(byte[] needles){
        int needlesLen = needles.length;
        if(totalLen < needlesLen) return false;
        // The needle spans both arrays: its first firstLen bytes are checked against firstArray,
        // the rest against secondArray from 0.
        if(needlesLen > firstLen ){
            if(startsWith(firstArray, firstOffset, needles, 0, firstLen)){
                return startsWith(secondArray, 0, needles, firstLen, needlesLen-firstLen);
            }else return false;
        }
        else return startsWith(firstArray, firstOffset, needles, 0, needlesLen);
    }

    public int indexOf( byte[] needles ){
        return indexOf(needles, 0);
    }

    public int indexOf( byte[] needles, final int fromIndex ){
        final int needlesLen = needles.length;
        // Last start tried is fromIndex + max; e.g. totalLen 10, fromIndex 2, needle of 3 gives
        // max 5, so starts 2 to 7.
        int max = (totalLen - fromIndex) - needlesLen;
        if(max < 0) return -1;

        // Try every possible start position
        for( int i=0;i<=max;i++ ){
            if( regionMatches(fromIndex+i, needles, 0, needlesLen) ) return fromIndex+i;
        }
        return -1;
    }

    /**
     * Test whether a region of this composite array matches a given array
     * @param thisIndex The start index for this composite array
     * @param other The array to be attempted to match
     * @param otherIndex The start index for the other array
     * @param len The number of bytes to match
     * @return true if, and only if, the specified subsequence of this object matches the specified subsequence of the argument
     */
    public boolean regionMatches(int thisIndex, byte[] other, int otherIndex, int len){
        if( thisIndex < 0 ) return false;
        if( otherIndex < 0 ) return false;
        if( thisIndex + len > totalLen ) return false;
        if( otherIndex + len > other.length ) return false;

        final int firstEffectiveLen = firstLen - thisIndex;

        // The region lies wholly in secondArray; curIndex starts one early because it is
        // incremented before each read.
        if(firstEffectiveLen <= 0){
            int curIndex = thisIndex - firstLen-1;
            byte[] curByteArr = secondArray;
            for(int i=0;i<len;i++){
                curIndex++;
                if( curByteArr[curIndex] != other[otherIndex+i] ) return false;
            }
        }else{
            int curIndex = firstOffset + thisIndex - 1;
            byte[] curByteArr = firstArray;
            for(int i=0;i<len;i++){
                curIndex++;
                // Passing firstLen is only possible when secondLen > 0, so firstLen reaches the
                // end of firstArray and curIndex becomes 0.
                if(i == firstEffectiveLen){
                    curIndex -= firstArray.length;
                    curByteArr = secondArray;
                }
                if( curByteArr[curIndex] != other[otherIndex+i] ) return false;
            }
        }
        return true;
    }

    /**
     * Parses the ASCII decimal digits in the given region as an unsigned number.
     * @throws NumberFormatException if a byte is not a decimal digit
     */
    public long getUnsignedLongFromBytes(int fromIndex, int len) throws NumberFormatException{
        long result = 0;
        int curIndex = firstOffset + fromIndex -1;
        byte[] curByteArr = firstArray;
        for(int i=0;i<len;i++){
            curIndex++;
            // Switches at the physical end of firstArray, not at firstLen, and checks no bounds
            // against totalLen.
            if( curIndex >= firstArray.length && curByteArr == firstArray){
                curIndex -= firstArray.length;
                curByteArr = secondArray;
            }
            // Each byte must be '0' to '9'; a len of 0 yields 0.
            long digit = (long) curByteArr[curIndex] - ZEROBYTE;
            if(digit < 0 || digit > 9) throw new NumberFormatException();
            result *= 10;
            result += digit;
        }
        return result;
    }

    private static final int ZEROBYTE = (byte) '0';

    public static boolean startsWith(byte[] haystack, int hOffset, byte[] needles, int needlesOffset, int needlesLen){
        if( needlesLen > haystack.length - hOffset ) return false;
        for(int i=0;i<needlesLen;i++){
            if( haystack[hOffset+i] != needles[needlesOffset+i] ) return false;
        }
        return true;
    }
}
