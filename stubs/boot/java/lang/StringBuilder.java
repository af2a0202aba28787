// Compile-time stand-in for java.lang.StringBuilder, which CLDC 1.1 lacks but javac (target 8) emits
// for every string concatenation `a + b`. It is compiled on its own onto the boot class path of the
// MIDlet's compile and never packaged; at run time the host JVM under MicroEmulator supplies the real one.
// Game code itself uses StringBuffer.
package java.lang;

public final class StringBuilder {
	public StringBuilder() {
	}

	/**
	 * Ignores s, unlike the JDK's constructor, which starts with its text.
	 */
	public StringBuilder(String s) {
	}

	public native StringBuilder append(Object o);

	public native StringBuilder append(String s);

	public native StringBuilder append(char[] s);

	public native StringBuilder append(boolean b);

	public native StringBuilder append(char c);

	public native StringBuilder append(int i);

	public native StringBuilder append(long l);

	public native StringBuilder append(float f);

	public native StringBuilder append(double d);

	public native String toString();
}
