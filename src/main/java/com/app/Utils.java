package com.app;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * collection of static commonly used methods dealing with strings
 */
public abstract class Utils {
    /**
     * Values returned by resolveKey; KEY_NONE means nothing matched.
     */
    public static final int KEY_NONE = 0;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;

    /*----------------------------------------------------------------------
        Creates new Vector and fills it with elements of String.
        @param nssToSplit string to split
        @param nssSplitOn substring to split string on

        The separator string can be of any length. The separator string can 
        occur anywhere in the string (start, middle, and end). 
    ----------------------------------------------------------------------*/
    public static Vector split(String nssToSplit, String nssSplitOn) {
        // Empty pieces are skipped: split(",a,,b,", ",") gives [a, b], and an input made only of
        // separators gives an empty Vector.
        Vector vResults = new Vector();

        int nCharOffset = 0, nLastOffset = 0, nSplitOnLength = nssSplitOn.length();
        while ((nCharOffset = nssToSplit.indexOf(nssSplitOn, nLastOffset)) != -1)
        {
            // make sure at least one character between separators
            if (nCharOffset > nLastOffset) {
                vResults.addElement(nssToSplit.substring(nLastOffset, nCharOffset));
            }
            // The search resumes after the whole separator, so matches of a multi-character
            // separator never overlap.
            nLastOffset = nCharOffset + nSplitOnLength;
        }
        // Add last element to vector
        if (nLastOffset < nssToSplit.length()) {
            vResults.addElement(nssToSplit.substring(nLastOffset));
        }
        return vResults;
    }

    /*----------------------------------------------------------------------
    * Method to append 'datLen' elements of 'src', starting at 'startIndex',
    * to 'dest'.
    ----------------------------------------------------------------------*/
    public static byte[] appendBytes(byte[] src, int startIndex, int datLen, byte[] dest) {
        // -1 means copy from startIndex to the end of src.
        if (datLen == -1) {
            datLen = src.length - startIndex;
        }
        // A zero or negative length returns dest unchanged, which may be null.
        if (datLen > 0)
        {
            if (dest == null)
            {
                // create destination array of datLen bytes
                dest = new byte[datLen];
                System.arraycopy(src, startIndex, dest, 0, datLen);
            } else 
            {
                // A new array is always built, so callers must use the return value. With dest
                // {1,2}, src {7,8,9}, startIndex 1 and datLen -1, the result is {1,2,8,9}.
                byte[] tempBuf = new byte[dest.length + datLen];
                System.arraycopy(dest, 0, tempBuf, 0, dest.length);
                System.arraycopy(src, startIndex, tempBuf, dest.length, datLen);
                dest = tempBuf; // tempBuf now becomes our new destinationBuf
            }
        }
        return dest;
    }

    /**
     * Tries to parse out an integer from a string.  if it succeeeds, it returns that value.
     * if not, it returns the default.
     * @param value is the value that we may parse.
     * @param def is the fallback in case the parse fails.
     * @return int is the conversion of value or def if that fails.
     */
    public static int parseIntOr(String value, int def) {
        int out = def;

        try {
            // Null, blank or non-numeric input falls back to def. Surrounding spaces are trimmed,
            // so " 42 " gives 42.
            out = Integer.parseInt(value.trim());
        } catch (Exception e) {
            System.err.print(e.toString());
        }
        return out;
    }

    /*
         * helper function that makes loading images easy.
         */
    public static Image loadImage(byte[] imageData, int offset, int imageSize) {
        // Returns null if the bytes cannot be decoded into an image.
        Image img = null;

        try {
            // load and init image
            img = Image.createImage(imageData, offset, imageSize);
        // on error init defaults
        } catch (Exception e) {
            System.out.print(e.toString());
        }
        return img;
    }

    public static boolean isImageSupported() {
        Image testImage = null;

        try {
            // Support is judged by loading the bundled /test.jpg resource; any exception means
            // false.
            testImage = Image.createImage("/test.jpg");
            return (testImage != null);
        } catch (Exception e) {
            return false;  // on any exception just kill it.  have to check null too.
        }
    }

    /*
        Method to ensure we get the right data for the key.  brute force.
    */
    public static int resolveKey(int defaultKey, String keyName, int gameAction) {
        int key = KEY_NONE;  // must have initial value.       

        if (key== KEY_NONE) {
            // Names are matched first, as uppercase substrings and in this order. For example,
            // "UPPER LEFT" resolves to KEY_LEFT because LEFT is tested before UP.
            keyName = keyName.toUpperCase();

            if (keyName.indexOf("LEFT")!=-1) {
                key = KEY_LEFT;
            } else 
            if (keyName.indexOf("RIGHT")!=-1) {
                key = KEY_RIGHT;
            }else 
            if (keyName.indexOf("UP")!=-1) {
                key = KEY_UP;
            }else 
            if (keyName.indexOf("DOWN")!=-1) {
                key = KEY_DOWN;
            }else 
            if (keyName.indexOf("SELECT")!=-1) {
                key = KEY_FIRE;
            }
        }
        if (key==KEY_NONE) {
            // The game action is consulted only when the name matched nothing.
            if (gameAction == Canvas.LEFT){
                key = KEY_LEFT;
            }else 
                if (gameAction == Canvas.RIGHT){
                    key = KEY_RIGHT;
                }else 
                    if (gameAction == Canvas.UP){
                        key = KEY_UP;
                    }else 
                        if (gameAction == Canvas.DOWN){
                            key = KEY_DOWN;
                        }else 
                            if (gameAction == Canvas.FIRE){
                                key = KEY_FIRE;
                            }
        }

        //  final check
        if (key==KEY_NONE) {
            // defaultKey is returned as given, even when it is KEY_NONE.
            key = defaultKey;
        }
        return key;
    }
}
