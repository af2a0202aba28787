/*
 * Reads game resources from the class path: images through the platform image API, and number and
 * text tables from binary streams read with DataInputStream, where all counts and values are
 * big-endian. Every stream comes from openResource. Each table loader reads a length prefix,
 * allocates the array, fills it in order, closes the stream and returns the array. On any failure
 * a loader prints a message and returns null (or -1 for loadInt) instead of throwing, so callers
 * must check the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Class used for resource lookups; it is resolved on the first openResource call and reused
     * after that.
     */
    private static Class cachedClass;
    
    /**
     * Logs the name and returns null when the image can't be read, so callers must handle a null
     * image.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer("LoadingImage err:").append(name).toString());
            return null;
        }
    }
    
    public static InputStream openResource(final String name) {
        Class clazz = ResourceLoader.cachedClass;
        if (clazz == null) {
            try {
                // Any system class can anchor getResourceAsStream. Absolute names such as
                // "/sound/x" are resolved from the root of the class path.
                clazz = Class.forName("java.lang.String");
            }
            catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            ResourceLoader.cachedClass = clazz;
        }
        // Returns null when no resource has that name. Each loader below then fails on its first
        // read and returns its error value.
        return clazz.getResourceAsStream(name);

    }
    
    /**
     * Reads a single big-endian int from the start of the resource. A missing or too-short
     * resource yields -1.
     */
    public static int loadInt(final String s) {
        try {
            int v;
            final DataInputStream stream = new DataInputStream(openResource(s));
            v = stream.readInt();
            stream.close();
            return v;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("ActorScript: err=").append(s).toString());
            return -1;
        }
    }
    
    /**
     * Format is an int count followed by that many big-endian shorts. For example, 00 00 00 02 00
     * 05 FF FF gives {5, -1}. A negative count or a truncated stream ends in the catch and returns
     * null.
     */
    public static short[] loadShortArray(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int count;
            final short[] a = new short[count = stream.readInt()];
            for (short i = 0; i < count; ++i) {
                a[i] = stream.readShort();
            }
            stream.close();
            return a;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("ActorScript: err=").append(s).toString());
            return null;
        }
    }
    
    /**
     * Format is an int row count, an int column count, then rows*cols ints in row-major order, so
     * every row has the same length. For example, 2 and 3 are followed by six ints, and the first
     * three fill array[0].
     */
    public static int[][] loadIntMatrix(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int rows = stream.readInt();
            final int cols = stream.readInt();
            final int[][] array = new int[rows][cols];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    array[i][j] = stream.readInt();
                }
            }
            stream.close();
            return array;
        }
        catch (Exception ex) {
            System.out.println("Script: err");
            return null;
        }
    }

    /**
     * Same layout as loadShortArray but with ints: an int count followed by that many ints. Logs
     * both success and failure.
     */
    public static int[] loadIntArray(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int count;
            final int[] array = new int[count = stream.readInt()];
            for (short i = 0; i < count; ++i) {
                array[i] = stream.readInt();
            }
            stream.close();
            System.out.println(new StringBuffer("Load Date ").append(s).append(": OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Load Date ").append(s).append(": err").toString());
            return null;
        }
    }
    
    /**
     * Jagged layout: an int row count, then for each row its own int length followed by that many
     * ints. For example, 2, 3,a,b,c, 1,d gives {{a,b,c},{d}}, and a zero length yields an empty
     * row.
     */
    public static int[][] loadIntTable(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int count;
            final int[][] array = new int[count = stream.readInt()][];
            for (int i = 0; i < count; ++i) {
                final int length = stream.readInt();
                array[i] = new int[length];
                for (int j = 0; j < length; ++j) {
                    array[i][j] = stream.readInt();
                }
            }
            stream.close();
            System.out.println(new StringBuffer("Load Data(").append(s).append("):OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Load Data(").append(s).append("):").append("err").toString());
            return null;
        }
    }
    
    /**
     * Reads the same format as loadShortArray. It differs only in its log text and in printing the
     * stack trace on failure.
     */
    public static short[] loadShortArrayLogged(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int count;
            final short[] a = new short[count = stream.readInt()];
            for (int i = 0; i < count; ++i) {
                a[i] = stream.readShort();
            }
            stream.close();
            System.out.println(new StringBuffer("load Data(").append(s).append("):OK").toString());
            return a;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("load Data(").append(s).append("):ERR").toString());
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Jagged table of shorts: an int row count, then for each row an int length followed by that
     * many shorts.
     */
    public static short[][] loadShortTable(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final int count;
            final short[][] array = new short[count = stream.readInt()][];
            for (int i = 0; i < count; ++i) {
                final int length = stream.readInt();
                array[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    array[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.out.println(new StringBuffer("Load Data(").append(s).append("):OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Load Data(").append(s).append("):").append("err").toString());
            return null;
        }
    }
    
    /**
     * Counts here are shorts, not ints: a short string count, then each string as readUTF expects
     * it, a two-byte length followed by modified UTF-8 bytes.
     */
    public static String[] loadStringArray(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final short count;
            final String[] array = new String[count = stream.readShort()];
            for (int i = 0; i < count; ++i) {
                array[i] = stream.readUTF();
            }
            stream.close();
            System.out.println(new StringBuffer("loadText(").append(s).append("):OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadText: err").append(s).toString());
            return null;
        }
    }

    /**
     * Two levels of short counts: a short row count, then for each row a short length followed by
     * that many readUTF strings.
     */
    public static String[][] loadStringMatrix(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final short count;
            final String[][] array = new String[count = stream.readShort()][];
            for (int i = 0; i < count; ++i) {
                final short length = stream.readShort();
                array[i] = new String[length];
                for (int j = 0; j < length; ++j) {
                    array[i][j] = stream.readUTF();
                }
            }
            stream.close();
            System.out.println(new StringBuffer("loadText(").append(s).append("):OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println("loadTowText: err");
            return null;
        }
    }
    
    /**
     * Three nested levels, each with a short count prefix: groups, then rows in each group, then
     * readUTF strings in each row. For example, 1, 2, 1,"a", 2,"b","c" gives {{{"a"},{"b","c"}}}.
     */
    public static String[][][] loadStringCube(final String s) {
        try {
            final DataInputStream stream = new DataInputStream(openResource(s));
            final short count;
            final String[][][] array = new String[count = stream.readShort()][][];
            for (int i = 0; i < count; ++i) {
                final short rows = stream.readShort();
                array[i] = new String[rows][];
                for (int j = 0; j < rows; ++j) {
                    final short length = stream.readShort();
                    array[i][j] = new String[length];
                    for (int k = 0; k < length; ++k) {
                        array[i][j][k] = stream.readUTF();
                    }
                }
            }
            stream.close();
            System.out.println(new StringBuffer("loadText(").append(s).append("):OK").toString());
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadText(").append(s).append("):ERR").toString());
            return null;
        }
    }
}
