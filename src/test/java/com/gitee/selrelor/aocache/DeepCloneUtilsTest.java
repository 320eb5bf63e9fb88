/*
 * Checks the field-level cloning operations of `DeepCloneUtils` against small fixture classes:
 * shallow and deep copies of one field or all fields, and whole-graph deep clones. The fixtures
 * put inherited, static, final and volatile fields side by side, along with a reference cycle, a
 * shared reference, an array, a map, a JDK `Date` and a generic field. The assertions fix which
 * references are replaced, which stay shared and which stay untouched. They also check how the
 * identity filter and bad arguments are handled.
 */
package com.gitee.selrelor.aocache;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DeepCloneUtilsTest {

	/**
	 * The empty constructor lets reflective copying create instances. Each `Item` owns its own
	 * `tags` list, so sharing of that list shows whether a copy went deep.
	 */
	private static class Item {
		String name;
		List<String> tags = new ArrayList<>();

		Item() {
		}

		Item(String name) {
			this.name = name;
			tags.add(name);
		}
	}

	/**
	 * Supplies a field from a superclass, to check that copying walks up the hierarchy.
	 */
	private static class Base {
		List<Item> inherited = new ArrayList<>(Arrays.asList(new Item("i")));
	}

	/**
	 * Places static, final, plain, volatile and object fields together so each rule can be checked
	 * on one instance.
	 */
	private static class Holder extends Base {
		static List<Item> shared = new ArrayList<>();
		final List<Item> fixed = new ArrayList<>();
		List<Item> items = new ArrayList<>(Arrays.asList(new Item("x")));
		volatile List<Item> vol = new ArrayList<>();
		Item item = new Item("y");
	}

	private static class Node {
		Node next;
	}

	/**
	 * `nodes` holds the same `Node` twice and `a.next.next` is later set back to `a`. The copy
	 * must keep both of these shapes.
	 */
	private static class Graph extends Base {
		Node a = new Node();
		List<Node> nodes = Arrays.asList(a, a);
		Map<String, Item> map = new HashMap<>();
		Item[] array = {new Item("arr")};
		Date date = new Date(1000);
		Item kept = new Item("kept");
		final String id = "g";
	}

	private static class Box<T> {
		T value;
	}

	/**
	 * Binds `T` to `Item`, so the type of `value` can only be learned by resolving through this
	 * subclass.
	 */
	private static class ItemBox extends Box<Item> {
	}

	@Test
	void cloneFieldCopiesTopLevelOnly() throws Exception {
		Holder h = new Holder();
		List<Item> items = h.items;
		Item item = h.item;
		DeepCloneUtils.cloneField(h, "items", 0);
		DeepCloneUtils.cloneField(h, Holder.class.getDeclaredField("item"), 0);
		assertNotSame(items, h.items);
		// `Item` has no `equals`, so list equality here means the new list holds the very same
		// `Item` objects.
		assertEquals(items, h.items);
		assertNotSame(item, h.item);
		assertSame(item.tags, h.item.tags);
	}

	@Test
	void cloneFieldsCoversInheritedAndLeavesStaticAndFinal() {
		Holder h = new Holder();
		List<Item> inherited = h.inherited, vol = h.vol, fixed = h.fixed, shared = Holder.shared;
		// Copies in place and returns the same object it was given.
		assertSame(h, DeepCloneUtils.cloneFields(h));
		assertNotSame(inherited, h.inherited);
		// Only the list is new. Its element is still the original `Item`.
		assertSame(inherited.get(0), h.inherited.get(0));
		assertNotSame(vol, h.vol);
		assertSame(fixed, h.fixed);
		assertSame(shared, Holder.shared);
	}

	@Test
	void volatileFieldsFollowIfVolatile() {
		// For mode 0 the volatile field keeps its list, for 1 both helpers null it, and for 2 it
		// is replaced with a new, non-null list.
		for (int ifVolatile = 0; ifVolatile <= 2; ifVolatile++) {
			Holder shallow = new Holder(), deep = new Holder();
			List<Item> shallowVol = shallow.vol, deepVol = deep.vol;
			DeepCloneUtils.cloneFields(shallow, Holder.class, ifVolatile);
			DeepCloneUtils.deepCloneFields(deep, Holder.class, ifVolatile, type -> false);
			assertEquals(ifVolatile == 0, shallowVol == shallow.vol);
			assertEquals(ifVolatile == 0, deepVol == deep.vol);
			assertEquals(ifVolatile == 1, shallow.vol == null && deep.vol == null);
		}
	}

	@Test
	void deepCloneFieldCopiesFullyUnlessFiltered() {
		Holder h = new Holder();
		Item item = h.item;
		// A filter that matches `Item` leaves the field pointing at the original object.
		DeepCloneUtils.deepCloneField(h, Holder.class, "item", 0, type -> type.getRawType() == Item.class);
		assertSame(item, h.item);
		DeepCloneUtils.deepCloneField(h, Holder.class, "item", 0, type -> false);
		assertNotSame(item, h.item);
		assertNotSame(item.tags, h.item.tags);
		assertEquals(item.tags, h.item.tags);
	}

	@Test
	void deepCloneFieldsCoversInheritedFields() {
		Holder h = new Holder();
		List<Item> inherited = h.inherited, fixed = h.fixed;
		assertSame(h, DeepCloneUtils.deepCloneFields(h, Holder.class, 0, type -> false));
		assertNotSame(inherited, h.inherited);
		// Deep copying reaches into the inherited list's elements and their `tags`, while the
		// final field keeps its reference.
		assertNotSame(inherited.get(0), h.inherited.get(0));
		assertEquals(inherited.get(0).tags, h.inherited.get(0).tags);
		assertSame(fixed, h.fixed);
	}

	@Test
	void deepCloneCopiesTheGraphKeepingItsShape() {
		Graph g = new Graph();
		g.a.next = new Node();
		g.a.next.next = g.a;
		g.map.put("k", new Item("m"));
		Graph copy = DeepCloneUtils.deepClone(g, Graph.class, type -> false);
		assertNotSame(g.a, copy.a);
		assertNotSame(g.a.next, copy.a.next);
		// The cycle `a -> next -> a` is rebuilt among the copies, not back to the originals.
		assertSame(copy.a, copy.a.next.next);
		assertSame(copy.a, copy.nodes.get(0));
		// Both list slots and field `a` share one copy, so an object reached three times is cloned
		// once.
		assertSame(copy.a, copy.nodes.get(1));
		assertNotSame(g.map.get("k"), copy.map.get("k"));
		assertNotSame(g.array[0], copy.array[0]);
		assertNotSame(g.inherited.get(0), copy.inherited.get(0));
		assertEquals(g.date, copy.date);
		copy.date.setTime(5);
		copy.array[0].tags.add("changed");
		copy.map.get("k").tags.clear();
		// Changing the copies' date, array element and map value leaves the originals' values
		// intact.
		assertEquals(1000, g.date.getTime());
		assertEquals(Arrays.asList("arr"), g.array[0].tags);
		assertEquals(Arrays.asList("m"), g.map.get("k").tags);
	}

	@Test
	void filteredTypesStayShared() {
		Graph g = new Graph();
		ItemBox box = new ItemBox();
		box.value = new Item("v");
		Item value = box.value;
		// the field T value of Box<T> resolves to Item through ItemBox
		DeepCloneUtils.deepCloneFields(box, ItemBox.class, 0, type -> type.getRawType() == Item.class);
		assertSame(value, box.value);
		Graph copy = DeepCloneUtils.deepClone(g, Graph.class, type -> type.getRawType() == Item.class);
		assertSame(g.kept, copy.kept);
		// The filtered `Item` in the array is shared, but the array holding it is still a new
		// array.
		assertSame(g.array[0], copy.array[0]);
		assertNotSame(g.array, copy.array);
	}

	@Test
	void badArgumentsAreRefused() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> DeepCloneUtils.cloneField(new Holder(), "missing", 0));
		// A missing field name surfaces as a `RuntimeException` caused by `NoSuchFieldException`.
		assertInstanceOf(NoSuchFieldException.class, e.getCause());
		assertThrows(NullPointerException.class, () -> DeepCloneUtils.deepCloneFields(new Holder(), null, 0, type -> false));
	}
}
