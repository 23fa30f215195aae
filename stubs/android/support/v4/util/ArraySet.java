// Replaces the support library's ArraySet: a Set of its elements
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
