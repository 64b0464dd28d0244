/*
 * Checks that ArrayUtils and CollectionUtils hand their arguments to Kotlin standard-library
 * functions and return the Kotlin results, including mask forms standing for Kotlin default
 * arguments. In a mask, bit 1 << i marks parameter i as defaulted, so the value passed for it is
 * ignored.
 */
package util.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class CollectionFacadesTest {
  @Test
  public void arrayUtilsHandsOnToKotlin() {
    assertEquals("a", ArrayUtils.single(new Object[] {"a"}));
    assertThrows(IllegalArgumentException.class, () -> ArrayUtils.single(new Object[] {"a", "b"}));
    assertEquals('x', ArrayUtils.singleChar(new char[] {'x'}));
    assertNull(ArrayUtils.singleOrNull(new Object[] {"a", "b"}));
    assertEquals(Arrays.asList(1, 2), ArrayUtils.asList(new Object[] {1, 2}));

    Object[] source = {1, 2, 3};
    // Mask 0 copies source elements 1 to 3 to offset 1, giving {null, 2, 3, null}; mask 4|8|16
    // defaults offset, start and end to 0, 0 and the size, so the 9s are ignored.
    assertArrayEquals(new Object[] {null, 2, 3, null}, ArrayUtils.concat(source, new Object[4], 1, 1, 3, 0, null));
    assertArrayEquals(new Object[] {1, 2, 3, null}, ArrayUtils.concat(source, new Object[4], 9, 9, 9, 4 | 8 | 16, null));

    Object[] filled = new Object[4];
    ArrayUtils.fill(filled, "x", 1, 3);
    assertArrayEquals(new Object[] {null, "x", "x", null}, filled);
    // Mask 0 fills index 2 only; mask 4|8 defaults from and to, filling the whole array.
    ArrayUtils.fillWithMask(filled, "y", 2, 3, 0, null);
    assertArrayEquals(new Object[] {null, "x", "y", null}, filled);
    ArrayUtils.fillWithMask(filled, "z", 9, 9, 4 | 8, null);
    assertArrayEquals(new Object[] {"z", "z", "z", "z"}, filled);
  }

  @Test
  public void collectionUtilsHandsOnToKotlin() {
    List<Integer> list = Arrays.asList(3, 9, 4);
    assertTrue(CollectionUtils.emptyList().isEmpty());
    assertEquals(2, CollectionUtils.lastIndexOf(list));
    assertEquals(-1, CollectionUtils.lastIndexOf(new ArrayList<>()));
    assertEquals(list, CollectionUtils.listOf(3, 9, 4));
    assertEquals(Arrays.asList(4, 9, 3), CollectionUtils.reversed(list));
    CollectionUtils.shuffle();
    assertEquals(9, CollectionUtils.elementAt(list, 1));
    List<Object> target = new ArrayList<>(Arrays.asList(1));
    assertTrue(CollectionUtils.addAll(target, list));
    assertEquals(Arrays.asList(1, 3, 9, 4), target);
    assertEquals(4, CollectionUtils.lastElement(list));
    assertEquals(9, CollectionUtils.maxElement(list));
    assertEquals(5, CollectionUtils.singleElement(Arrays.asList(5)));
    // Three elements make singleElement throw.
    assertThrows(IllegalArgumentException.class, () -> CollectionUtils.singleElement(list));
    assertArrayEquals(new int[] {3, 9, 4}, CollectionUtils.toIntArray(list));
    assertEquals(list, CollectionUtils.toList(list));
    assertEquals(new HashSet<>(list), CollectionUtils.toSet(Arrays.asList(3, 9, 4, 9)));
  }

  @Test
  public void joinToAndJoinToStringTakeTheirDefaultsFromTheMask() {
    List<Integer> list = Arrays.asList(3, 9, 4);
    Function1<Integer, CharSequence> hash = element -> "#" + element;
    StringBuilder buffer = new StringBuilder(">");
    // Limit 2 keeps #3 and #9, then ~, inside [ and ], appended after the buffer's ">".
    assertEquals(">[#3;#9;~]", CollectionUtils.joinTo(list, buffer, ";", "[", "]", 2, "~", hash, 0, null).toString());
    // Bits 4 through 128 default separator, prefix, postfix, limit, truncation and transform,
    // giving "3, 9, 4".
    assertEquals("3, 9, 4", CollectionUtils.joinTo(list, new StringBuilder(), ";", "[", "]", 2, "~", hash, 4 | 8 | 16 | 32 | 64 | 128, null).toString());
    assertEquals("[#3;#9;~]", CollectionUtils.joinToString(list, ";", "[", "]", 2, "~", hash, 0, null));
    // The list is parameter 0 here, so the same defaults are bits 2 through 64; mask 64 defaults
    // only the transform, and two elements stay within the limit, so no ~ appears.
    assertEquals("3, 9, 4", CollectionUtils.joinToString(list, ";", "[", "]", 2, "~", hash, 2 | 4 | 8 | 16 | 32 | 64, null));
    assertEquals("[3;9]", CollectionUtils.joinToString(Arrays.asList(3, 9), ";", "[", "]", 2, "~", hash, 64, null));
  }
}
