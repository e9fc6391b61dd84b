/*
 * Stand-in for the JDK 8 internal class sun.reflect.Reflection, which Java 9+ no longer has.
 * apacheds-core-avl 1.5.5 calls getCallerClass(int) when it deserializes; this replacement is
 * compiled by pom.xml and put in place with --patch-module jdk.unsupported=target/stubs.
 */
package sun.reflect;

public class Reflection {

	/** The class of the frame at that depth: 0 is this class, 1 its caller, and so on. */
	public static Class<?> getCallerClass(int depth) {
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.skip(depth).findFirst())
				.map(StackWalker.StackFrame::getDeclaringClass).orElse(null);
	}
}
