/*
 * Pins down PathUtil's string rules without a repository. A name must start with a letter: a_1
 * passes, while 1a, _a and a.b fail. A path must be non-empty and free of colons. Adding or
 * stripping the ctrl: prefix works per segment and keeps a leading slash, and a top-level path's
 * parent is "/".
 */
package com.dornemex.bos.ctrl.jcr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathUtilTest {

	@Test
	void nameAndPathRules() {
		assertTrue(PathUtil.isNameValid("a_1"));
		assertFalse(PathUtil.isNameValid("1a"));
		assertFalse(PathUtil.isNameValid("_a"));
		assertFalse(PathUtil.isNameValid("a.b"));
		assertTrue(PathUtil.isPathValid("a/b"));
		assertFalse(PathUtil.isPathValid(""));
		assertFalse(PathUtil.isPathValid("a:b"));
		assertFalse(PathUtil.isRelativePath("/a"));
	}

	@Test
	void namespacesAndPathBuilding() {
		assertEquals("ctrl:a/ctrl:b", PathUtil.tieNamespace("a/b"));
		assertEquals("/ctrl:a", PathUtil.tieNamespace("/a"));
		assertEquals("a/b", PathUtil.cutNamespace("ctrl:a/ctrl:b"));
		assertEquals("/a", PathUtil.getParentPath("/a/b"));
		assertEquals("/", PathUtil.getParentPath("/a"));
		// A leading slash on the child is merged, so the result never holds a double slash.
		assertEquals("/a/b", PathUtil.makeChildPath("/a", "/b"));
		assertEquals("/b", PathUtil.makeChildPath("/", "b"));
		assertEquals("/a/c", PathUtil.makeSiblingPath("/a/b", "c"));
		assertArrayEquals(new String[] { "a", "b" }, PathUtil.splitPath("/a/b"));
	}
}
